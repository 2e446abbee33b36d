/*
 * Handles Firebase messaging callbacks. A new non-empty token makes an initialized FcmManager
 * refresh and re-arm its registrations; the token itself is not passed on. A message with a
 * non-empty data map goes to the FcmManager listener, if there is one, as the map's string form.
 * Its content entry, if present, is parsed as JSON for NotificationHelper.
 */
package com.bd.android.connect.push;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import messaging.FcmEventListener;
import messaging.NotificationHelper;
import app.storage.BdUtils;

public class PushService extends FirebaseMessagingService {
    private void handleToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (FcmManager.isInitialized()) {
            FcmManager.requireInstance().refreshTokens();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data != null && data.size() > 0) {
            BdUtils.logInfo(PushRegistrar2.TAG, "Message data payload: " + data);
            FcmEventListener listener = FcmManager.getListener();
            if (listener != null) {
                listener.onMessage(String.valueOf(data), this);
            }
            // A content value that is not valid JSON is logged and dropped; the listener has
            // already been called by then.
            try {
                String content = data.get("content");
                if (content != null) {
                    NotificationHelper.handleContent(this, new JSONObject(content));
                }
            } catch (JSONException e) {
                BdUtils.logInfo(PushRegistrar2.TAG, "Error getting content payload");
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        BdUtils.logInfo(PushRegistrar2.TAG, "Refreshed FCM token: " + token);
        handleToken(token);
    }
}
