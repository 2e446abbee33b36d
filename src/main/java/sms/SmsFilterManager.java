package sms;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which SMS the engine passes on, as the control stage sets it: a bit mask over the message
 * directions (bit 0 received, bit 1 sent), kept in preferences.
 */
public class SmsFilterManager {
    private static SmsFilterManager instance;
    private final SharedPreferences prefs;

    private SmsFilterManager(Context context) {
        prefs = context.getSharedPreferences("scam_alert_sms_filter", Context.MODE_PRIVATE);
    }

    public static synchronized SmsFilterManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmsFilterManager(context);
        }
        return instance;
    }

    public void setMask(int mask) {
        prefs.edit().putInt("mask", mask).apply();
    }
}
