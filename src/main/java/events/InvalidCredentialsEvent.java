package events;

/**
 * Posted on the default EventBus when the cloud no longer accepts the account's credentials; carries the
 * removal reason (upper case, e.g. ACCOUNT_DELETED).
 */
public class InvalidCredentialsEvent {
    private final String reason;

    public InvalidCredentialsEvent(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
