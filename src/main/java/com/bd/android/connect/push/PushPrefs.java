/*
 * Persists per-sender push registration state in one private SharedPreferences file, plus a
 * webhook URL under a reserved key in the same file. Each sender ID is a key whose value is a JSON
 * record wrapped by StoredRegistration. The per-sender getters parse that record fresh on every
 * call, and the setters read it, modify it and write it back. A single shared instance serves all
 * callers, so every component sees the same in-memory preferences.
 */
package com.bd.android.connect.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class PushPrefs {
    /**
     * Created by the first getInstance call; the Context passed to later calls is ignored.
     */
    private static PushPrefs instance = null;
    private SharedPreferences prefs = null;

    static synchronized PushPrefs getInstance(Context context) {
        if (instance == null)
            instance = new PushPrefs(context);
        return instance;
    }

    private PushPrefs(Context context) {
        prefs = context.getSharedPreferences("PREF_CONNECT_GCM_SETTINGS", Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, including the webhook entry and all sender records.
     */
    public void clear2() {
        prefs.edit().clear().apply();
    }

    void remove3(String sender) {
        prefs.edit().remove(sender).apply();
    }

    /**
     * Includes the webhook key as well as the sender keys, so callers that treat each key as a
     * sender also see that entry.
     */
    Set<String> getAllKeys() {
        return prefs.getAll().keySet();
    }

    /**
     * Returns an empty string, not null, when no webhook has been saved.
     */
    String getWebhook() {
        return prefs.getString("connect.pref.key.dispatch.meta.webhook", "");
    }

    /**
     * Wraps one sender's JSON record, which is written in two shapes. One is a token record
     * (token, app version, status). The other is a registration record (sender, app, topic,
     * status, push ID, optional destination). The three alarm flags are added later onto whichever
     * record exists.
     */
    class StoredRegistration {
        private final String tokenKey = "token";
        private final String statusKey = "status";
        private final String appVersionKey = "app_version";
        private final String senderIdKey = "sender_id";
        private final String appIdKey = "app_id";
        private final String topicKey = "topic";
        private final String pushIdKey = "push_id";
        private final String destinationKey = "connect_destination";
        private final String alarmRegisterKey = "alarm_register";
        private final String alarmSendKey = "alarm_send";
        private final String alarmDelayKey = "alarm_delay_unregister_nimbus";

        private JSONObject json = null;

        StoredRegistration(String token, String appVersion, String status) {
            try {
                json = new JSONObject();
                json.put(tokenKey, token);
                json.put(appVersionKey, appVersion);
                json.put(statusKey, status);
            } catch (JSONException ignored) { }

        }

        StoredRegistration(String senderId, String appId, String topic, String status, String pushId, String destination) {
            try {
                json = new JSONObject();
                json.put(senderIdKey, senderId);
                json.put(appIdKey, appId);
                json.put(topicKey, topic);
                json.put(statusKey, status);
                json.put(pushIdKey, pushId);
                // putOpt skips a null destination, leaving the key absent so getDestination can
                // return null.
                json.putOpt(destinationKey, destination);
            } catch (JSONException ignored) { }
        }

        StoredRegistration(String json) {
            try {
                // A null string yields an empty record. A string that is not a JSON object throws;
                // the exception is swallowed and json stays null, so every getter falls back to
                // its default.
                this.json = (json == null) ? new JSONObject() : new JSONObject(json);
            } catch (JSONException ignored) { }
        }

        boolean isAlarmRegistered() {
            // A missing flag reads false through optBoolean.
            return (json != null)? json.optBoolean(alarmRegisterKey) : false;
        }

        boolean isAlarmSend() {
            return (json != null)? json.optBoolean(alarmSendKey) : false;
        }

        boolean isUnregisterDelayed() {
            return (json != null)? json.optBoolean(alarmDelayKey) : false;
        }

        String getAppId() {
            // With a parsed record, a missing key gives an empty string through optString; only an
            // unparsed record gives null.
            return (json != null)? json.optString(appIdKey) : null;
        }

        String getDestination() {
            // Unlike the other getters, passes null as the fallback, so an absent destination
            // stays null rather than empty.
            return (json != null)? json.optString(destinationKey, null) : null;
        }

        String getPushId() {
            return (json != null)? json.optString(pushIdKey) : null;
        }

        String getSenderId() {
            return (json != null)? json.optString(senderIdKey) : null;
        }

        String getStatus() {
            // "unknown" is returned only for an unparsed record; a parsed record without a status
            // yields an empty string.
            return (json != null)? json.optString(statusKey) : "unknown";
        }

        String getToken() {
            return (json != null)? json.optString(tokenKey) : null;
        }

        String getTopic() {
            return (json != null)? json.optString(topicKey) : null;
        }

        String getAppVersion() {
            return (json != null)? json.optString(appVersionKey) : null;
        }

        String toJsonString() {
            return (json != null)? json.toString() : null;
        }

        /**
         * Has no effect on an unparsed record, so the flag is then dropped without any sign.
         */
        void setAlarmRegistered(boolean registered) {
            try {
                if (json != null)
                    json.put(alarmRegisterKey, registered);
            }
            catch (JSONException ignored) {}
        }

        void setAlarmSend(boolean registered) {
            try {
                if (json != null)
                    json.put(alarmSendKey, registered);
            }
            catch (JSONException ignored) {}
        }

        void setUnregisterDelayed(boolean registered) {
            try {
                if (json != null)
                    json.put(alarmDelayKey, registered);
            }
            catch (JSONException ignored) {}
        }
    }

    /**
     * Each of these per-sender getters reads the raw string and parses it anew. A sender with no
     * record therefore behaves as an empty record and gets the getter's empty default.
     */
    String getAppVersion(String sender) {
        String jsonStr = prefs.getString(sender, null);

        return new StoredRegistration(jsonStr).getAppVersion();
    }

    String getPushId(String sender) {
        String jsonStr = prefs.getString(sender, null);

        return new StoredRegistration(jsonStr).getPushId();
    }

    boolean isAlarmRegistered(String sender) {
        String jsonStr = prefs.getString(sender, null);

        return new StoredRegistration(jsonStr).isAlarmRegistered();
    }

    String getToken(String sender) {
        String jsonStr = prefs.getString(sender, null);

        return new StoredRegistration(jsonStr).getToken();
    }

    String getStatus(String sender) {
        String jsonStr = prefs.getString(sender, null);

        return new StoredRegistration(jsonStr).getStatus();
    }

    public String getRecord(String sender) {
        return prefs.getString(sender, null);
    }
    void saveWebhookValue(String webhook) {
        prefs.edit().putString("connect.pref.key.dispatch.meta.webhook", webhook).apply();
    }

    /**
     * Replaces the sender's whole record with the six-field form, discarding any token, app
     * version and alarm flags stored before.
     */
    void saveRegistration(String sender, String token, String appId, String topic, String status, String pushId, String destination) {
        StoredRegistration reg = new StoredRegistration(token, appId, topic, status, pushId, destination);

        prefs.edit().putString(sender, reg.toJsonString()).apply();
    }

    /**
     * Also replaces the whole record, so alarm flags and registration fields saved earlier are
     * lost.
     */
    public void saveToken(String sender, String token, String appVersion) {

        StoredRegistration reg = new StoredRegistration(token, appVersion, null);

        prefs.edit().putString(sender, reg.toJsonString()).apply();
    }

    /**
     * Works as read-modify-write. Without an existing record it returns early, so a flag never
     * creates a record. apply() updates the in-memory map at once and writes to disk in the
     * background.
     */
    void setAlarmRegistered(String sender, boolean registered) {
        String jsonStr = prefs.getString(sender, null);
        if (jsonStr == null)
            return;

        StoredRegistration reg = new StoredRegistration(jsonStr);
        reg.setAlarmRegistered(registered);

        prefs.edit().putString(sender, reg.toJsonString()).apply();
    }

    void setAlarmSend(String sender, boolean registered) {
        String jsonStr = prefs.getString(sender, null);
        if (jsonStr == null)
            return;

        StoredRegistration reg = new StoredRegistration(jsonStr);
        reg.setAlarmSend(registered);

        prefs.edit().putString(sender, reg.toJsonString()).apply();
    }

    boolean isAlarmSend(String sender) {
        String jsonStr = prefs.getString(sender, null);

        return new StoredRegistration(jsonStr).isAlarmSend();
    }

    /**
     * Same read-modify-write pattern, and the same early return when the sender has no record.
     */
    void setUnregisterDelayed(String sender, boolean registered) {
        String jsonStr = prefs.getString(sender, null);
        if (jsonStr == null)
            return;

        StoredRegistration reg = new StoredRegistration(jsonStr);
        reg.setUnregisterDelayed(registered);

        prefs.edit().putString(sender, reg.toJsonString()).apply();
    }

    boolean isUnregisterDelayed(String sender) {
        String jsonStr = prefs.getString(sender, null);

        return new StoredRegistration(jsonStr).isUnregisterDelayed();
    }
}
