package app.notification;

import notifications.NotificationData;

/**
 * Told by the behaviour monitor's notification listener service when it connects or disconnects
 * and when a notification is posted or removed; isInitialized says whether it takes them yet.
 */
public interface NotificationListener {
    void onConnected();

    void onDisconnected();

    boolean isInitialized();

    void onPosted(NotificationData notification);

    void onRemoved(NotificationData notification);
}
