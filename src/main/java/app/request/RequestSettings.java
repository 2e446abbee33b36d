package app.request;

/**
 * How a cloud request is sent: retried on failure or sent once.
 */
public class RequestSettings {
    private static final RequestSettings DEFAULT = new RequestSettings(true);
    private final boolean retry;

    public RequestSettings(boolean retry) {
        this.retry = retry;
    }

    public static RequestSettings getDefault() {
        return DEFAULT;
    }

    public boolean isRetry() {
        return retry;
    }
}
