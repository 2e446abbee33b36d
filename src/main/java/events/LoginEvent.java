package events;

/**
 * Posted on the default EventBus when an account logs in or a stored login is restored.
 */
public class LoginEvent {
}
