package com.lantavia.antitheft.sdk;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

/**
 * The anti-theft device admin (remote lock and wipe). Turning it on or off is told to the state
 * listeners (events 717 on, 718 off) and the new anti-theft status is sent to the cloud. A failed
 * device unlock counts towards the anti-theft intruder photo (taken on every third failure while
 * the anti-theft photos are on); a successful one starts the count over and tells of the photos taken.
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

    @Override
    public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
        if (AntitheftManager.isInitialized()) {
            AntitheftManager.getInstance().clearPhotos();
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent, UserHandle user) {
        if (AntitheftManager.isInitialized()) {
            AntitheftManager.getInstance().clearPhotoStatus();
        }
    }

    private void onAdminChanged(Context context, int event) {
        InternalSettingsManager settings = InternalSettingsManager.getInstance();
        if (settings != null) {
            settings.notifyListeners(event);
        }
        new Thread(() -> AtUtils.sendAtSettings(context.getApplicationContext())).start();
    }
}
