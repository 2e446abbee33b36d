/*
 * Obtains the Firebase Cloud Messaging token for a sender ID and caches it per sender through
 * PushPrefs. register checks Play Services and queues a RegisterTask on one background thread. The
 * task reuses a cached token saved under the current app version code, or else requests a new one.
 * A failed request arms a five-minute alarm aimed at PushReceiver and sets the sender's alarm
 * flag, which makes later tasks skip that sender while the flag stays set.
 */
package com.bd.android.connect.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.joda.time.DateTimeUtils;

import app.storage.BdUtils;

class PushRegistrar2 {
    public static final String TAG = "d";
    private Context context;
    private PushPrefs prefs;
    private ExecutorService executor;
    private FirebaseMessaging messaging = null;

    PushRegistrar2(Context context) {
        this.context = context;
        this.prefs = PushPrefs.getInstance(context);
        // One thread runs the tasks one at a time in submission order, so concurrent register
        // calls never fetch in parallel.
        executor = Executors.newSingleThreadExecutor();
    }

    boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability gooleApi = GoogleApiAvailability.getInstance();
        if (gooleApi == null)
            return false;

        int resultCode = gooleApi.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // The resolution dialog is shown only when an Activity is given, with 9000 as its
            // request code; the method returns false either way.
            if (gooleApi.isUserResolvableError(resultCode) && activity != null) {
                gooleApi.getErrorDialog(activity, resultCode,
                        9000).show();
            }
            return false;
        }
        return true;
    }

    void clearStoredTokens() {
        prefs.clear2();
    }

    void register (final String sender, final messaging.PushRegisterListener callback, Activity activity)
    {
        if (TextUtils.isEmpty(sender))
            throw new RuntimeException("senderID is null or empty");

        if (checkPlayServices(activity)) {
            executor.execute(new RegisterTask(sender, callback));
        }
        else
        {
            // Without Play Services, the callback runs at once on the caller's thread with a null
            // token.
            if (null != callback)
                callback.onPushGoogleRegister(sender, null);

        }
    }

    private void setRetryAlarm(Context context, long delay, String sender)
    {
        Intent alarmReg = new Intent(context, PushReceiver.class);
        alarmReg.setAction("com.lantavia.fcm.intent.REGISTRATION");
        alarmReg.putExtra("INTENT_EXTRAS_SENDER", sender);

        // The per-sender request code keeps alarms of different senders apart. For the same
        // sender, FLAG_UPDATE_CURRENT reuses the PendingIntent and set() replaces the earlier
        // alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                senderHash(sender), alarmReg, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, DateTimeUtils.currentTimeMillis() + delay, pendingIntent);

        // Only takes effect if the sender already has a stored record.
        prefs.setAlarmRegistered(sender, true);
    }

    // Stable per-sender request code, so each sender keeps its own pending alarm
    static int senderHash(String input) {
        final CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(input.getBytes());
        // CRC32 values span 0 to 4294967295, and the remainder keeps the int cast non-negative:
        // for example, 4294967295 % 2147483647 = 1.
        return (int) (crc32.getValue() % Integer.MAX_VALUE);
    }

    void refreshRegistrations() {
        for (String sender : prefs.getAllKeys()) {
            String tokenJsonStr = prefs.getRecord(sender);
            // A stored value that does not parse as a JSON object reads as not flagged, so its key
            // is skipped.
            if (prefs.new StoredRegistration(tokenJsonStr).isAlarmRegistered()) {
                long delay = 300000L;
                setRetryAlarm(context, delay, sender);
            }
        }
    }

    void saveWebhook(String webhookUrl) {
        prefs.saveWebhookValue(webhookUrl);
    }

    private class RegisterTask implements Runnable {

        private final String sender;
        private final messaging.PushRegisterListener callback;

        RegisterTask(String sender, messaging.PushRegisterListener callback) {
            this.sender = sender;
            this.callback = callback;
        }

        private boolean isTokenCurrent(String sender, String appVersion) {

            if (null == prefs.getToken(sender))
                return false;

            String oldVersion = prefs.getAppVersion(sender);

            // For example, a token saved under version "41" is fetched again once the version code
            // is 42.
            return (oldVersion != null) && (oldVersion.equals(appVersion));
        }

        boolean isRegisterAlarmSet(String sender) {
            return prefs.isAlarmRegistered(sender);
        }

        @Override
        public void run() {
            String token = null;
            // While the retry alarm flag is set, or for an empty sender, nothing is fetched and
            // the callback below reports a null token.
            if (sender != null && (sender.length() != 0) && !isRegisterAlarmSet(sender)) {
                String appVersion = String.valueOf(BdUtils.getVersionCode(context));
                if (isTokenCurrent(sender, appVersion)) {
                    token = prefs.getToken(sender);
                } else {
                    if (messaging == null) {
                        messaging = FirebaseMessaging.getInstance();
                    }

                    // The token arrives asynchronously; the callback below is invoked again with it
                    messaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {

                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                BdUtils.logError(TAG, "getInstanceId failed: " + task.getException().getMessage());
                                // Each failure path waits 300000 ms, which is five minutes, before
                                // PushReceiver gets the registration broadcast.
                                setRetryAlarm(context, 300000L, sender);
                                return;
                            }

                            if (task.getResult() == null) {
                                BdUtils.logError(TAG, "FCM register -- FAIL token is null");
                                setRetryAlarm(context, 300000L, sender);
                                return;
                            }

                            String token = task.getResult();
                            BdUtils.logInfo(TAG, "FCM register -- token received");

                            // Saving replaces the record, which also clears any alarm flag set by
                            // an earlier failure.
                            prefs.saveToken(sender, token, appVersion);

                            if (null != callback)
                                callback.onPushGoogleRegister(sender, token);
                        }
                    });
                }
            }

            // Carries the cached token when one was reused. When a fetch was started, this runs
            // before the fetch completes and still passes null.
            if (null != callback)
                callback.onPushGoogleRegister(sender, token);
        }
    }
}
