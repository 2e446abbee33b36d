package events;

/**
 * Posted on the default EventBus with the outcome of a device merge request: "ok" or "not_box", and the HTTP
 * code of the answer.
 */
public class MergeResultEvent {
    private final String result;
    private final int httpCode;

    public MergeResultEvent(String result, int httpCode) {
        this.result = result;
        this.httpCode = httpCode;
    }

    public String getResult() {
        return result;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
