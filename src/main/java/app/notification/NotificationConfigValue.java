/*
 * Holds a notification id together with a Notification. The constructor refuses a null
 * notification, while the id may be any int, including 0 or negative values. equals and hashCode
 * both use the two fields, so equal objects always hash alike. The nested builder collects both
 * values and build returns the parcelable subclass, which is the only concrete type this builder
 * creates.
 */
package app.notification;

import android.app.Notification;

abstract class NotificationConfigValue extends NotificationConfiguration {
    private final int notificationId;
    private final Notification notification;

    NotificationConfigValue(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        if (notification == null) {
            throw new NullPointerException("Null notification");
        }
        this.notification = notification;
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NotificationConfiguration) {
            NotificationConfiguration that = (NotificationConfiguration) o;
            return notificationId == that.getNotificationId() && notification.equals(that.getNotification());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: with id 0, (0 ^ 1000003) * 1000003 overflows int to -721379959, which is then
        // XORed with the notification's hash.
        return ((notificationId ^ 1000003) * 1000003) ^ notification.hashCode();
    }

    @Override
    public Notification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "NotificationConfiguration{notificationId=" + notificationId + ", notification=" + notification + "}";
    }

    static class NotificationConfigValueBuilder extends NotificationConfigurationBuilder {
        /**
         * Boxed so that null means "never set", letting build tell a missing id apart from an id
         * of 0.
         */
        private Integer notificationId;
        private Notification notification;

        @Override
        public NotificationConfiguration build() {
            if (notificationId != null && notification != null) {
                return new ParcelableNotificationConfig(notificationId, notification);
            }
            // Each missing field is named; with nothing set, the message reads "Missing required
            // properties: notificationId notification".
            StringBuilder missing = new StringBuilder();
            if (notificationId == null) {
                missing.append(" notificationId");
            }
            if (notification == null) {
                missing.append(" notification");
            }
            throw new IllegalStateException("Missing required properties:" + missing);
        }

        @Override
        public NotificationConfigurationBuilder setNotification(Notification v) {
            // Null is rejected at set time as well, so build only ever sees a null notification
            // when the setter was never called.
            if (v == null) {
                throw new NullPointerException("Null notification");
            }
            this.notification = v;
            return this;
        }

        @Override
        public NotificationConfigurationBuilder setNotificationId(int v) {
            notificationId = v;
            return this;
        }
    }
}
