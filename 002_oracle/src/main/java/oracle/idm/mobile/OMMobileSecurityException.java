package oracle.idm.mobile;

/**
 * A failure of a call to the identity services.
 */
public class OMMobileSecurityException extends Exception {
    public OMMobileSecurityException(Exception cause) {
        super(cause);
    }
}
