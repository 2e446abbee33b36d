/*
 * Abstract public type for the notification config. builder() returns the package-private builder,
 * so code outside the package can obtain instances only by setting both the id and the
 * notification and then calling build, which throws when either is missing.
 */
package app.notification;

import android.app.Notification;
import android.os.Parcelable;

abstract public class NotificationConfiguration implements NotificationConfigView, Parcelable {

    public static abstract class NotificationConfigurationBuilder {

        public abstract NotificationConfigurationBuilder setNotificationId(int v);

        public abstract NotificationConfigurationBuilder setNotification(Notification v);

        public abstract NotificationConfiguration build();

    }

    public static NotificationConfigurationBuilder builder() {
        return new NotificationConfigValue.NotificationConfigValueBuilder();
    }
}
