/*
 * Registers and unregisters a push topic with the connect/push endpoint and records each outcome
 * in PushPrefs. Each record is keyed by sender, app, topic and an optional destination. The async
 * requests run one at a time on a single background thread. When the network is down or the server
 * does not confirm, the request is retried by an AlarmManager broadcast to PushReceiver five
 * minutes later. A per-key PushPrefs flag marks a pending register or unregister alarm, and the
 * matching request is skipped while it is set. A new register cancels any pending unregister for
 * the same key.
 */
package com.bd.android.connect.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.connect.PdiBuilder;
import messaging.PushRegisterListener;
import messaging.PushUnregisterListener;
import app.network.HttpClient;
import app.network.HttpResponse;
import app.storage.BdUtils;

class PushRegistrar {
    private Context context;
    private Executor executor;
    private PushPrefs storage;

    /**
     * Cancels only an alarm whose PendingIntent matches the one passed in, so the caller must
     * rebuild it with the same request code and action.
     */
    private void cancelAlarm(Context context2, PendingIntent intent) {
        ((AlarmManager) context2.getSystemService("alarm")).cancel(intent);
    }

    /**
     * Appends the destination's device_id and then its app_id, each empty when missing. For
     * example, {device_id: d1, app_id: a2} gives d1a2; a null destination adds nothing.
     */
    private static String buildDeviceAppKey(JSONObject connectDestination) {
        return connectDestination != null ? connectDestination.optString("device_id") + connectDestination.optString("app_id") : "";
    }

    /**
     * Builds the retry broadcast to PushReceiver: the action selects SEND or UNREGISTER handling
     * there, and the extras carry what that handler needs to repeat the request.
     */
    private PendingIntent createPendingIntent(Context context2, String senderId, String topic, String appId, String token, JSONObject connectDestination, boolean isRegister) {
        Context context3 = context2;
        Intent intent = new Intent(context3, PushReceiver.class);
        intent.setAction(isRegister ? "com.lantavia.fcm.intent.SEND" : "com.lantavia.push.intent.UNREGISTER");
        intent.putExtra("push_topic", topic);
        intent.putExtra("sender_id", senderId);
        intent.putExtra("app_id", appId);
        if (token != null) {
            intent.putExtra("google_token", token);
        }
        if (connectDestination != null) {
            intent.putExtra("connect_destination", connectDestination.toString());
        }
        // The request code comes from the key, with unregister appended for unregister intents.
        // This keeps the register and unregister alarms for one key as separate PendingIntents, so
        // neither replaces the other.
        int hash = PushRegistrar2.senderHash(!isRegister ? buildKey(senderId, appId, topic, connectDestination) + "unregister" : buildKey(senderId, appId, topic, connectDestination));
        return PendingIntent.getBroadcast(context2, hash, intent, 201326592);
    }

    /**
     * Plain concatenation with no separator: sender s1, app a1, topic news and no destination give
     * s1a1news. The same four values must be used wherever flags are set, read or cleared.
     */
    static String buildKey(String senderId, String appId, String topic, JSONObject connectDestination) {
        return senderId + appId + topic + buildDeviceAppKey(connectDestination);
    }

    PushRegistrar(Context context2) {
        this.context = context2;
        this.storage = PushPrefs.getInstance(context2);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Counts as registered only when the stored status is sent and a non-empty push id was saved.
     */
    private boolean isRegistered(String key) {
        if (!storage.getStatus(key).equals("sent")) {
            return false;
        }
        String pushId = storage.getPushId(key);
        if (pushId == null) {
            return false;
        }
        return !pushId.isEmpty();
    }

    boolean hasPendingRecord(String key) {
        return storage.isUnregisterDelayed(key);
    }

    /**
     * Arms the alarm first, then flags the key so that RegisterTask and retryRegistrations treat
     * it as awaiting a retry.
     */
    private void scheduleRegisterRetry(Context context2, long delay, String senderId, String token, String topic, String appId, JSONObject connectDestination) {
        String key = buildKey(senderId, appId, topic, connectDestination);
        setAlarm(context2, Long.valueOf(delay), createPendingIntent(context2, senderId, topic, appId, token, connectDestination, true));
        storage.setAlarmSend(key, true);
    }

    /**
     * Works like scheduleRegisterRetry for unregistering; the flag set here makes unregisterSync
     * return early until PushReceiver clears it.
     */
    private void scheduleUnregisterRetry(Context context2, long delay, String senderId, String topic, String appId, JSONObject connectDestination) {
        String key = buildKey(senderId, appId, topic, connectDestination);
        setAlarm(context2, Long.valueOf(delay), createPendingIntent(context2, senderId, topic, appId, null, connectDestination, false));
        storage.setUnregisterDelayed(key, true);
    }

    /**
     * The delay is in milliseconds from now, as read from Joda's DateTimeUtils clock; 300000 is
     * five minutes.
     */
    private void setAlarm(Context context2, Long time, PendingIntent intent) {
        ((AlarmManager) context2.getSystemService("alarm")).set(1, DateTimeUtils.currentTimeMillis() + time.longValue(), intent);
    }

    /**
     * Returns at once; the result reaches the listener, if any, from the executor thread.
     */
    void registerAsync(PushRegisterListener listener, String senderId, String token, String appId, String topic, JSONObject connectDestination) {
        this.executor.execute(new RegisterTask(listener, senderId, token, appId, topic, connectDestination));
    }

    /**
     * Does not register directly. Each stored record still flagged for a register retry gets a new
     * alarm five minutes out, carrying the token now stored for its sender.
     */
    void retryRegistrations() {
        for (String key : this.storage.getAllKeys()) {
            String record = this.storage.getRecord(key);
            PushPrefs pushPrefs = this.storage;
            PushPrefs.StoredRegistration storedRecord = pushPrefs.new StoredRegistration(record);
            if (storedRecord.isAlarmSend()) {
                String senderId = storedRecord.getSenderId();
                if (senderId != null) {
                    String token = this.storage.getToken(senderId);
                    if (token != null) {
                        String appId = storedRecord.getAppId();
                        if (appId != null) {
                            String topic = storedRecord.getTopic();
                            if (topic != null) {
                                // The stored destination is passed along so the rebuilt key
                                // matches the stored record.
                                JSONObject device = null;
                                String destination = storedRecord.getDestination();
                                if (destination != null) {
                                    try {
                                        device = new JSONObject(destination);
                                    } catch (JSONException e) {
                                    }
                                }
                                scheduleRegisterRetry(this.context, 300000L, senderId, token, topic, appId, device);
                            } else {
                                // Any record missing a sender, token, app id or topic is
                                // skipped; later records are still retried in this pass.
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
        }
    }

    /**
     * Blocks on each network request. Tries every stored key that counts as registered and returns
     * 200 when all succeed or none qualify; otherwise it returns the code of the last failure, so
     * results 200, 500, 404 give 404.
     */
    int retryUnregistrations() {
        int result = 200;
        for (String key : this.storage.getAllKeys()) {
            if (key != null && isRegistered(key)) {
                String record = this.storage.getRecord(key);
                PushPrefs pushPrefs = this.storage;
                PushPrefs.StoredRegistration storedRecord = pushPrefs.new StoredRegistration(record);
                String deviceId = storedRecord.getDestination();
                JSONObject device = null;
                if (deviceId != null) {
                    try {
                        device = new JSONObject(deviceId);
                    } catch (JSONException e) {
                    }
                }
                // No listener is passed; if an unregister alarm is pending for the key, this
                // returns -156 without sending a request.
                int statusCode = unregisterSync((PushUnregisterListener) null, storedRecord.getSenderId(), storedRecord.getTopic(), storedRecord.getAppId(), device);
                if (statusCode != 200) {
                    result = statusCode;
                }
            }
        }
        return result;
    }

    void unregisterAsync(PushUnregisterListener listener, String senderId, String topic, String appId, JSONObject connectDestination) {
        this.executor.execute(new UnregisterTask(listener, senderId, topic, appId, connectDestination));
    }

    /**
     * When a listener is given, it is told the key on every exit except a JSON error.
     */
    int unregisterSync(PushUnregisterListener listener, String senderId, String topic, String appId, JSONObject connectDestination) {
        // Built the same way as buildKey, so it matches the flags and records written elsewhere.
        String key = senderId + appId + topic + buildDeviceAppKey(connectDestination);
        if (hasPendingRecord(key)) {
            if (listener != null) {
                listener.onPushNimbusUnregister(key);
            }
            return -156;
        }
        HttpClient client = new HttpClient();
        try {
            JSONObject pdi = PdiBuilder.getSpecificPdi(appId);
            if (pdi == null) {
                if (listener != null) {
                    listener.onPushNimbusUnregister(key);
                }
                return -156;
            }
            JSONObject auxData = new JSONObject();
            auxData.put("topic", topic);
            // The platform depends on whether a webhook is stored, matching what the register
            // request sent.
            auxData.put("platform", TextUtils.isEmpty(this.storage.getWebhook()) ? "google" : "webhook");
            if (connectDestination != null) {
                auxData.put("connect_destination", connectDestination);
            }
            if (!BdUtils.isNetworkAvailable(this.context)) {
                scheduleUnregisterRetry(this.context, 300000, senderId, topic, appId, connectDestination);
                if (listener != null) {
                    listener.onPushNimbusUnregister(key);
                }
                return -156;
            }
            HttpResponse response = client.request("connect/push", "unregister", auxData, pdi);
            if (response != null && response.getStatusCode() == 200) {
                JSONObject data = response.getJson();
                // Only this exact status counts as success. getString throws when status is
                // missing; the catch then returns -156 with no retry scheduled.
                if (data != null && data.getString("status").equals("unregister completed")) {
                    this.storage.remove3(key);
                    if (listener != null) {
                        listener.onPushNimbusUnregister(key);
                    }
                    return 200;
                }
            }
            scheduleUnregisterRetry(this.context, 300000, senderId, topic, appId, connectDestination);
            if (listener != null) {
                listener.onPushNimbusUnregister(key);
            }
            // A 200 whose status text did not match also reaches here and returns 200 after a
            // retry is scheduled; a missing response returns -156.
            return response != null ? response.getStatusCode() : -156;
        } catch (JSONException e) {
            return -156;
        }
    }

    /**
     * Runs one register request on the executor and, if a listener is given, always reports a push
     * id to it, which may be null.
     */
    private class RegisterTask implements Runnable {
        private final String appId;
        private final JSONObject connectDestination;
        private final String googleToken;
        private final PushRegisterListener listener;
        private final String senderId;
        private final String topic;

        RegisterTask(PushRegisterListener listener2, String senderId2, String googleToken2, String appId2, String topic2, JSONObject connectDestination2) {
            this.listener = listener2;
            this.senderId = senderId2;
            this.googleToken = googleToken2;
            this.appId = appId2;
            this.topic = topic2;
            this.connectDestination = connectDestination2;
        }

        /**
         * True while a register retry alarm is pending for the key.
         */
        boolean isStored(String key) {
            return PushRegistrar.this.storage.isAlarmSend(key);
        }

        @Override
        public void run() {
            boolean sent;
            String key = PushRegistrar.buildKey(this.senderId, this.appId, this.topic, this.connectDestination);
            // A new register supersedes a pending unregister: its alarm is cancelled and its flag
            // cleared, so it cannot later remove this registration.
            if (PushRegistrar.this.hasPendingRecord(key)) {
                // Passing isRegister as false rebuilds the unregister request code and action,
                // matching the alarm set by scheduleUnregisterRetry.
                cancelAlarm(PushRegistrar.this.context, createPendingIntent(PushRegistrar.this.context, this.senderId, this.topic, this.appId, this.googleToken, this.connectDestination, false));
                PushRegistrar.this.storage.setUnregisterDelayed(key, false);
            }
            String pushId = null;
            boolean stored = isStored(key);
            String pushId2 = null;
            // While a register retry is pending, no request is made and the listener gets null.
            if (!stored) {
                // Already confirmed, so the stored push id is reused without a network call.
                if (isRegistered(key)) {
                    pushId2 = PushRegistrar.this.storage.getPushId(key);
                } else {
                    HttpClient client = new HttpClient();
                    try {
                        JSONObject pdi = PdiBuilder.getSpecificPdi(this.appId);
                        // A null PDI means no request, no record and no retry; the listener gets
                        // null.
                        if (pdi != null) {
                            JSONObject auxData = new JSONObject();
                            auxData.put("topic", this.topic);
                            String webhook = PushRegistrar.this.storage.getWebhook();
                            // A stored webhook replaces the FCM token: the server gets it as
                            // dispatch_meta instead of google_id and project_number.
                            if (!TextUtils.isEmpty(webhook)) {
                                auxData.put("platform", "webhook");
                                auxData.put("dispatch_meta", webhook);
                            } else {
                                auxData.put("platform", "google");
                                auxData.put("google_id", this.googleToken);
                                auxData.put("project_number", this.senderId);
                            }
                            if (this.connectDestination != null) {
                                auxData.put("connect_destination", this.connectDestination);
                            }
                            // When offline, only a retry alarm is set; no record is saved and the
                            // listener gets null.
                            if (!BdUtils.isNetworkAvailable(PushRegistrar.this.context)) {
                                scheduleRegisterRetry(PushRegistrar.this.context, 300000L, this.senderId, this.googleToken, this.topic, this.appId, this.connectDestination);
                            } else {
                                HttpResponse response = client.request("connect/push", "register", auxData, pdi);
                                if (response == null || response.getStatusCode() != 200) {
                                    sent = false;
                                } else {
                                    JSONObject responseContent = response.getJson();
                                    if (responseContent != null) {
                                        // Success needs HTTP 200, a JSON body and this exact
                                        // status. A missing status or push_id throws, is swallowed
                                        // below, and leaves no record saved.
                                        if (responseContent.getString("status").equals("registration completed")) {
                                            sent = true;
                                            pushId = responseContent.getString("push_id");
                                        } else {
                                            sent = false;
                                        }
                                    } else {
                                        sent = false;
                                    }
                                }
                                PushPrefs prefs = PushRegistrar.this.storage;
                                String status = sent ? "sent" : "register_delay";
                                JSONObject destination = this.connectDestination;
                                // Saved on both outcomes, with status sent or register_delay and a
                                // push id that is null on failure. retryRegistrations later reads
                                // the sender, app id, topic and destination back from it.
                                prefs.saveRegistration(key, this.senderId, this.appId, this.topic, status, pushId, destination != null ? destination.toString() : null);
                                if (!sent) {
                                    // A failure arms a retry, which also sets the flag that makes
                                    // later register calls skip until PushReceiver clears it.
                                    scheduleRegisterRetry(PushRegistrar.this.context, 300000L, this.senderId, this.googleToken, this.topic, this.appId, this.connectDestination);
                                }
                                pushId2 = pushId;
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            // Reached on every path, including the swallowed JSON error, so a non-null listener
            // always hears back.
            if (this.listener != null) {
                this.listener.onPushNimbusRegister(pushId2);
            }
        }
    }

    /**
     * Runs unregisterSync on the executor; the returned status code is discarded, and only the
     * listener reports back.
     */
    private class UnregisterTask implements Runnable {
        private final String appId;
        private final JSONObject connectDestination;
        private final PushUnregisterListener listener;
        private final String senderId;
        private final String topic;

        public UnregisterTask(PushUnregisterListener listener2, String senderId2, String topic2, String appId2, JSONObject connectDestination2) {
            this.senderId = senderId2;
            this.topic = topic2;
            this.appId = appId2;
            this.connectDestination = connectDestination2;
            this.listener = listener2;
        }

        @Override
        public void run() {
            PushRegistrar.this.unregisterSync(this.listener, this.senderId, this.topic, this.appId, this.connectDestination);
        }
    }
}
