package app.base;

import event.EventType;

/**
 * Common part of an alert: the type of the event that raised it and when it happened.
 */
public class BaseAlert {
    private final EventType eventType;
    private final long timestamp;

    public BaseAlert(EventType eventType, long timestamp) {
        this.eventType = eventType;
        this.timestamp = timestamp;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
