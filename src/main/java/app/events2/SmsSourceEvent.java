package app.events2;

/** An event that comes from an SMS and carries it. */
public interface SmsSourceEvent {
    sms.SmsMessage2 getSmsMessage();
}
