package oracle.idm.mobile;

/**
 * An access token for the identity services.
 */
public class OMToken {
    private final String value;

    public OMToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
