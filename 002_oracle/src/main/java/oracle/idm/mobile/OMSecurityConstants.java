/*
 * Connection string constants. Each enum member carries its literal text, which callers read
 * through getValue.
 */
package oracle.idm.mobile;

public class OMSecurityConstants {
    public enum ConnectionConstants {
        JSON_CONTENT_TYPE("application/json"),
        ELEMENTS("elements");

        private final String value;

        ConnectionConstants(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
