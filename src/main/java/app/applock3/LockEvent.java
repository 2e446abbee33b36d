/*
 * Pairs an event type with an optional package name; AppLockEngine wraps each in a handler
 * message, and the strategies switch on the type.
 */
package app.applock3;

public class LockEvent {

    public enum EventType {
        LOCKED_PACKAGE_FOREGROUND,
        NOT_LOCKED_PACKAGE_FOREGROUND,
        SUCCESSFUL_UNLOCK,
        MOVE_TO_FOCUS_VIEW,
        HIDE_NO_FOCUS_VIEW,
        HIDE_SCREEN,
        CONFIG_CHANGED,
        REDRAW_SCREEN,
        VIEW_ATTACHED
    }

    EventType type;
    String packageName;

    LockEvent (EventType type, String packageName) {
        this.type = type;
        this.packageName = packageName;
    }
}
