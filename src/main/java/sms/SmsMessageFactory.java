package sms;

import android.provider.Telephony;

import notifications.NotificationData;

/** Builds SmsMessage2s from what the engine sees: a messaging app's notification. */
public final class SmsMessageFactory {
    private SmsMessageFactory() {
    }

    /** The message a notification of a messaging app shows, as received by its title's sender. */
    public static SmsMessage2 fromNotification(NotificationData notification) {
        return new SmsMessage2(notification.getTitle(), notification.getText(), Telephony.Sms.MESSAGE_TYPE_INBOX, 0,
                notification.getPackageName(), 0, notification.getTime(), 0);
    }
}
