/*
 * Works out the SDK's anti-theft status and sends it to a cloud settings endpoint, but only when
 * it differs from the last value sent. sendAtSettings checks three things in order: location
 * permissions, the device admin, and a set password. It reports either a status string or, once
 * all checks pass, a JSON object of per-command flags built from the three is*FeatureEnabled
 * checks. Those checks read the InternalSettingsManager singleton, which is captured once when
 * this class loads, so the field stays null unless getOrCreateInstance ran before first use.
 */
package com.lantavia.antitheft.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.connect.PdiBuilder;
import app.storage.BdUtils;
import app.storage.NetworkUtils;
import app.storage.CloudMessenger;

class AtUtils {

    private static final String TAG = "f";

    private static InternalSettingsManager settings = InternalSettingsManager.getInstance();

    /**
     * Checks each permission from getRequiredPermissions against the calling process or this app
     * and collects the ungranted ones in list order; an empty list means every one is granted.
     */
    static List<String> getMissingPermissions(Context context) {

        ArrayList<String> missingPermissions = new ArrayList<>();

        List<String> requiredPermission = AtUtils.getRequiredPermissions();

        for (String permission : requiredPermission) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions;
    }

    public static List<String> getRequiredPermissions() {

        // On Android 10 (Q) and later, background location is also required, so a device with only
        // fine and coarse location granted still counts as missing a permission there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) :
                Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Each feature check needs two things: the license must allow its code (64 here, 256 for lock,
     * 128 for wipe), and the user toggle in prefs must be on, which defaults to true. A missing
     * settings instance or license manager makes it false.
     */
    static boolean isLocateFeatureEnabled() {
        return null != settings && settings.isFeatureSupported(64) && settings.isLocateEnabled();
    }

    static boolean isLockFeatureEnabled() {
        return null != settings && settings.isFeatureSupported(256) && settings.isLockEnabled();
    }

    static boolean isWipeFeatureEnabled() {
        return null != settings && settings.isFeatureSupported(128) && settings.isWipeEnabled();
    }

    static boolean hasMissingPermissions(Context context) {
        return AtUtils.getMissingPermissions(context).size() > 0;
    }

    static void sendAtSettings(Context context) {

        Log.d("ATSettings", "Sending AT settings");

        try {
            if (settings == null) {
                return;
            }

            boolean bStatusChanged = false;

            JSONObject data = new JSONObject();
            data.put("setting_name", "antitheft_status");

            String atStatusStr = null;
            JSONObject atFlagsObj = null;

            // The first failing check decides the status: missing permissions outrank an inactive
            // device admin, which outranks an unset password. Only when all pass are the command
            // flags built, with "alert" always reported as 1.
            if (hasMissingPermissions(context)) {
                atStatusStr = "permissions_not_granted";
            } else if (!settings.isDeviceAdminActive()) {
                atStatusStr = "device_admin_off";
            } else if (NetworkUtils.hasPasswordSet()) {
                JSONObject commandsObj = new JSONObject();
                commandsObj.put("lock", isLockFeatureEnabled() ? 1 : 0);
                commandsObj.put("locate", isLocateFeatureEnabled() ? 1 : 0);
                commandsObj.put("wipe", isWipeFeatureEnabled() ? 1 : 0);
                commandsObj.put("alert", 1);

                atFlagsObj = new JSONObject();
                atFlagsObj.put("remote_commands", commandsObj );

                Log.d("ATSettings", "Remote commands: " + atFlagsObj.toString() + commandsObj.toString());

            } else {
                atStatusStr = "pin_not_set";
            }

            // The computed value is compared with the last successfully sent copy in
            // PREF_AT_SETTINGS, so an unchanged status makes no network call; for example,
            // "pin_not_set" computed twice in a row is sent only the first time.
            if (atStatusStr != null) {
                bStatusChanged = !atStatusStr.equals(settings.getAtSettings());
                data.put("setting_value", atStatusStr);
            } else if (atFlagsObj != null) {
                bStatusChanged = !atFlagsObj.toString().equals(settings.getAtSettings());
                data.put("setting_value", atFlagsObj);
            } else {
                return;
            }

            if (bStatusChanged) {
                // Without a device identity from PdiBuilder the send is skipped and nothing is
                // stored, so the next call tries again.
                JSONObject pdi = PdiBuilder.getSpecificPdi(settings.getPushToken());
                if (pdi == null) {
                    return;
                }

                int status = CloudMessenger.sendCloudMessage("connect/settings", "set_one", data, pdi);

                // The value is stored only on status 200; any other status leaves the old stored
                // value, so the same data is sent again on the next call.
                if (200 == status) {
                    if (atStatusStr != null) {
                        settings.setAtSettings(atStatusStr);
                    } else if (atFlagsObj != null) {
                        settings.setAtSettings(atFlagsObj.toString());
                    }
                    Log.d("ATSettings", "AT settings sent successfully");
                }
            }
        }
        catch (JSONException e)
        {
            // JSON errors are logged and swallowed, leaving the stored settings unchanged.
            BdUtils.logError(TAG, "ATSDK - Utils - sendATSettings: " + e.toString());
        }
    }
}
