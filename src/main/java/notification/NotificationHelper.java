package notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.storage.StringResIds;
import scanning.AppInfo;

/**
 * Notifications of the scanner: the ongoing notification its scan workers show while they run in
 * the foreground, posted on the scanner's notification channel (the channel Scanner creates, whose
 * id is the app name).
 */
public final class NotificationHelper {
    private NotificationHelper() {
    }

    /**
     * An ongoing, low-priority notification builder with the given small icon (0 for none); the
     * caller sets the content intent.
     */
    public static NotificationCompat.Builder createForegroundNotification(Context context, int iconId) {
        String channelId = context.getString(AppInfo.appName);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(StringResIds.stringThird))
                .setContentText(context.getString(StringResIds.stringFifth))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        if (iconId != 0) {
            builder.setSmallIcon(iconId);
        }
        return builder;
    }
}
