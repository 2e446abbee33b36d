/*
 * SMS event whose category follows the message direction and whose id also mixes in the checksum
 * of the message body.
 */
package app.events2;

import app.lambada.LinkExtractor;

public class SmsEvent extends BaseEvent implements SmsSourceEvent {

    private Long cachedId2;
    public final sms.SmsMessage2 smsMessage;

    public SmsEvent(sms.SmsMessage2 smsMessage, String keyContent, String payload) {
        super(
            keyContent,
            smsMessage.getDirection() == 1 ? "SMS_RECEIVED" : "SMS_SENT",
            payload
        );
        this.smsMessage = smsMessage;
    }

    @Override
    public synchronized Long computeId() {
        if (cachedId2 != null) {
            return cachedId2;
        } else {
            cachedId2 = super.computeId();
            cachedId2 = cachedId2 ^ LinkExtractor.computeChecksum(smsMessage.getBody());
            return cachedId2;
        }
    }

    public sms.SmsMessage2 getSmsMessage() {
        return smsMessage;
    }
}
