package com.lantavia.antitheft.sdk;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The anti-theft device admin (remote lock and wipe). Turning it on or off is told to the state
 * listeners (events 717 on, 718 off) and the new anti-theft status is sent to the cloud.
 */
public class DeviceAdminStatusReceiver extends DeviceAdminReceiver {

    static final int EVENT_ADMIN_ENABLED = 717;
    static final int EVENT_ADMIN_DISABLED = 718;

    @Override
    public void onEnabled(Context context, Intent intent) {
        onAdminChanged(context, EVENT_ADMIN_ENABLED);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        onAdminChanged(context, EVENT_ADMIN_DISABLED);
    }

    private void onAdminChanged(Context context, int event) {
        InternalSettingsManager settings = InternalSettingsManager.getInstance();
        if (settings != null) {
            settings.notifyListeners(event);
        }
        new Thread(() -> AtUtils.sendAtSettings(context.getApplicationContext())).start();
    }
}
