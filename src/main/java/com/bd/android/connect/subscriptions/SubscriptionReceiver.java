/*
 * Reacts to FCM receive broadcasts by parsing the message from the extras. A
 * "subscription_changed" message marks the subscription of the app named in the extras as needing
 * a check, then calls checkSubscription with true. Messages without an app ID, or whose app ID
 * contains "connect_mgmt", are ignored.
 */
package com.bd.android.connect.subscriptions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import connect.events.DeviceSyncClient;
import connect.events.ConnectEvent;
import app.storage.BdUtils;

public class SubscriptionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == context || null == intent)
            return;

        String action = intent.getAction();
        if (null == action)
            return;

        if (action.equals("com.lantavia.fcm.intent.RECEIVE")) {
            Bundle extras = intent.getExtras();
            ConnectEvent message = DeviceSyncClient.parseMessage(extras);
            if (message != null) {
                if (message.getType().equals("subscription_changed")) {
                    String appId = BdUtils.getAppId(extras);
                    if (appId == null || appId.contains("connect_mgmt"))
                        return;

                    SubscriptionManager.getInstance().setCheckFlag(true, appId);
                    SubscriptionManager.getInstance().checkSubscription(true, null, appId);
                }
            }
        }
    }
}
