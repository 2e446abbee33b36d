/*
 * Erases the device, including external storage, through the device policy manager, but only while
 * this app's device admin is active. It takes the policy manager from the InternalSettingsManager
 * singleton, which must already exist.
 */
package com.lantavia.antitheft.sdk;

import android.app.admin.DevicePolicyManager;

class WipeManager {

    private DevicePolicyManager policyManager = null;
    private InternalSettingsManager settings = null;

    boolean isAdminActive() {
        return settings.isDeviceAdminActive();
    }

    boolean wipeDevice() {

        if (policyManager == null) {
            return false;
        }

        if (settings.isDeviceAdminActive()) {
            policyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
            return true;
        }

        return false;
    }

    WipeManager() {
        settings = InternalSettingsManager.getInstance();
        policyManager = settings.getPolicyManager();
    }
}
