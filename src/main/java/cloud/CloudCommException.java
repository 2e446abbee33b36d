package cloud;

/**
 * A cloud request that could not be completed: no connection, an HTTP error status or an answer
 * that is not JSON.
 */
public class CloudCommException extends Exception {
    private final int statusCode;

    public CloudCommException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public CloudCommException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
    }

    /** The HTTP status, or -1 when no answer arrived. */
    public int getStatusCode() {
        return statusCode;
    }
}
