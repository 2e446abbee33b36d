package notifications;

/** Told of the notifications NotificationRegistry's listener service sees, once initialized. */
public interface NotificationListener {
    boolean isInitialized();

    void onListenerConnected();

    void onListenerDisconnected();

    void onNotificationPosted(NotificationData notification);

    void onNotificationRemoved(NotificationData notification);
}
