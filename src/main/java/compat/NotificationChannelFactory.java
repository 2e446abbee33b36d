package compat;

import android.app.NotificationChannel;

/**
 * Builds notification channels (API 26+; callers check with ChannelApiGuard first).
 */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
