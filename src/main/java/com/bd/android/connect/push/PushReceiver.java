/*
 * Receives the alarm broadcasts that PushRegistrar schedules for retries, plus a REGISTRATION
 * action, and turns each one back into a call on the FcmManager singleton. Before each retry it
 * clears the matching pending flag in PushPrefs, because the register and unregister paths skip
 * their work while that flag is set. A connect_destination that is not valid JSON is dropped and
 * treated as absent.
 */
package com.bd.android.connect.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;

public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "c";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (action != null) {
                BdUtils.logInfo(TAG, "connect.push.PushReceiver onReceive action: " + action);
                // The sender id for every action comes from "sender_id", as set by
                // createPendingIntent, or otherwise from the "INTENT_EXTRAS_SENDER" extra.
                String pushAppId = intent.getStringExtra("sender_id");
                if (pushAppId == null) {
                    pushAppId = intent.getStringExtra("INTENT_EXTRAS_SENDER");
                }
                PushPrefs storage = PushPrefs.getInstance(context);
                switch (action) {
                    // Fired by the alarm from scheduleRegisterRetry, whose intent carries the
                    // token, topic, app id and destination.
                    case "com.lantavia.fcm.intent.SEND": {
                        String token = intent.getStringExtra("google_token");
                        String topic = intent.getStringExtra("push_topic");
                        String appId = intent.getStringExtra("app_id");
                        String destination = intent.getStringExtra("connect_destination");
                        JSONObject connectDestination = null;
                        if (destination != null) {
                            try {
                                connectDestination = new JSONObject(destination);
                            } catch (JSONException e) {
                            }
                        }
                        // All four values are required; if any is missing, the broadcast is
                        // ignored and the stored retry flag stays set.
                        if (pushAppId != null && token != null && topic != null && appId != null) {
                            // Must be cleared before register, since RegisterTask skips the server
                            // call while isAlarmSend is true; the key is rebuilt exactly as it was
                            // when the alarm was set.
                            storage.setAlarmSend(PushRegistrar.buildKey(pushAppId, appId, topic, connectDestination), false);
                            // requireInstance throws if FcmManager.init has not run in this
                            // process.
                            FcmManager.requireInstance().register(pushAppId, token, appId, topic, connectDestination, null);
                        }
                        break;
                    }
                    // Fired by scheduleUnregisterRetry; no token is needed to unregister.
                    case "com.lantavia.push.intent.UNREGISTER": {
                        String appId = intent.getStringExtra("app_id");
                        String topic = intent.getStringExtra("push_topic");
                        String destination = intent.getStringExtra("connect_destination");
                        JSONObject connectDestination = null;
                        if (destination != null) {
                            try {
                                connectDestination = new JSONObject(destination);
                            } catch (JSONException e) {
                            }
                        }
                        if (pushAppId != null && topic != null && appId != null) {
                            // Cleared first because unregisterSync returns -156 at once while
                            // hasPendingRecord is true for this key.
                            storage.setUnregisterDelayed(PushRegistrar.buildKey(pushAppId, appId, topic, connectDestination), false);
                            FcmManager.requireInstance().unregister(pushAppId, appId, topic, connectDestination, null);
                        }
                        break;
                    }
                    // Only the sender id is read here; the listener and the activity are both
                    // passed as null.
                    case "com.lantavia.fcm.intent.REGISTRATION":
                        if (pushAppId != null) {
                            storage.setAlarmRegistered(pushAppId, false);
                            FcmManager.requireInstance().handleNotification(pushAppId, null, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
