package app.notification;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Concrete, parcelable form of the config. writeToParcel writes the id and then the notification,
 * and CREATOR reads them back in that same order through the checked constructor.
 */
final class ParcelableNotificationConfig extends NotificationConfigValue {
    public static final Parcelable.Creator<ParcelableNotificationConfig> CREATOR = new Parcelable.Creator<ParcelableNotificationConfig>() {
        @Override
        public ParcelableNotificationConfig createFromParcel(Parcel parcel) {
            // The read order must mirror writeToParcel: first the int, then the Notification. A
            // null Notification read back makes the constructor throw.
            return new ParcelableNotificationConfig(
                    parcel.readInt(),
                    parcel.readParcelable(Notification.class.getClassLoader())
            );
        }

        @Override
        public ParcelableNotificationConfig[] newArray(int i) {
            return new ParcelableNotificationConfig[i];
        }
    };

    ParcelableNotificationConfig(int notificationId, Notification notification) {
        super(notificationId, notification);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Changing this order or adding fields requires the same change in createFromParcel, or
        // the values will be read back misaligned.
        parcel.writeInt(getNotificationId());
        parcel.writeParcelable(getNotification(), i);
    }
}
