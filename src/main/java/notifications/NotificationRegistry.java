package notifications;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The scam-alert engine's notification listener service (bound by the system once the user grants
 * notification access) and the registry of the listeners it tells of each posted and removed
 * notification. Listeners may register before the service connects.
 */
public class NotificationRegistry extends NotificationListenerService {
    private static final CopyOnWriteArraySet<NotificationListener> listeners = new CopyOnWriteArraySet<>();

    public static void register(NotificationListener listener) {
        listeners.add(listener);
    }

    public static void unregister(NotificationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onListenerConnected() {
        for (NotificationListener listener : listeners) {
            listener.onListenerConnected();
        }
    }

    @Override
    public void onListenerDisconnected() {
        for (NotificationListener listener : listeners) {
            listener.onListenerDisconnected();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        NotificationData data = NotificationData.from(this, sbn, 1);
        if (data == null) {
            return;
        }
        for (NotificationListener listener : listeners) {
            if (listener.isInitialized()) {
                listener.onNotificationPosted(data);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        NotificationData data = NotificationData.from(this, sbn, 0);
        if (data == null) {
            return;
        }
        for (NotificationListener listener : listeners) {
            if (listener.isInitialized()) {
                listener.onNotificationRemoved(data);
            }
        }
    }
}
