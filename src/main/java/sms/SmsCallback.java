package sms;

/** Told of each SMS the device receives (see SmsDelivery). */
public interface SmsCallback {
    void onSmsReceived(SmsMessage2 message);
}
