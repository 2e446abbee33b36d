package sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delivers incoming SMS to callbacks: each registered callback gets its own receiver of
 * Telephony.Sms.Intents.SMS_RECEIVED_ACTION, which joins the parts of a message and hands it on as
 * one SmsMessage2 (received, status 0, from the default SMS app).
 */
public final class SmsDelivery {
    private static final Map<SmsCallback, BroadcastReceiver> receivers = new ConcurrentHashMap<>();

    private SmsDelivery() {
    }

    public static void register(Context context, final SmsCallback callback) {
        if (receivers.containsKey(callback)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                SmsMessage2 message = fromIntent(ctx, intent);
                if (message != null) {
                    callback.onSmsReceived(message);
                }
            }
        };
        receivers.put(callback, receiver);
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static void unregister(Context context, SmsCallback callback) {
        BroadcastReceiver receiver = receivers.remove(callback);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    static SmsMessage2 fromIntent(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0 || parts[0] == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : parts) {
            if (part != null && part.getMessageBody() != null) {
                body.append(part.getMessageBody());
            }
        }
        int slot = intent.getIntExtra("android.telephony.extra.SLOT_INDEX", intent.getIntExtra("slot", 0));
        return new SmsMessage2(parts[0].getOriginatingAddress(), body.toString(), Telephony.Sms.MESSAGE_TYPE_INBOX, 0,
                Telephony.Sms.getDefaultSmsPackage(context), slot, parts[0].getTimestampMillis(), 0);
    }
}
