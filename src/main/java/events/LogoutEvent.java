package events;

/**
 * Posted on the default EventBus when the account logs out or is removed.
 */
public class LogoutEvent {
}
