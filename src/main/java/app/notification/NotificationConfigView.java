/*
 * Read-only, parcelable view of a notification id and its Notification; NotificationConfiguration
 * implements it.
 */
package app.notification;

import android.app.Notification;
import android.os.Parcelable;

public interface NotificationConfigView extends Parcelable {

    int getNotificationId();

    Notification getNotification();
}
