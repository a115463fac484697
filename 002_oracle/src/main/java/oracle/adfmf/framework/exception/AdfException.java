package oracle.adfmf.framework.exception;

import oracle.adfmf.util.Utility;

/**
 * The framework's unchecked exception, with its severity ("ERROR", "WARNING", "INFO").
 */
public class AdfException extends RuntimeException {
    public static final String ERROR = "ERROR";

    private final String severity;

    public AdfException(String message, String severity) {
        super(message);
        this.severity = severity;
    }

    public AdfException(Throwable cause) {
        super(cause);
        this.severity = ERROR;
    }

    /**
     * The message is the text of key in the bundle, with args put in.
     */
    public AdfException(String severity, String bundleName, String key, Object[] args) {
        super(Utility.getResourceString(bundleName, key, args));
        this.severity = severity;
    }

    public String getSeverity() {
        return severity;
    }
}
