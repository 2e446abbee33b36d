/*
 * Holds the anti-theft SDK's state in a process-wide singleton. That state is the
 * "BDAntitheftSDK_PREFERENCES" file, the device policy manager and admin component, an in-memory
 * push token, and a queue of state listeners. The instance must be created with
 * getOrCreateInstance first, because AtUtils, LockManager and WipeManager only call getInstance
 * and never create it. The first construction migrates values from the legacy "LANTAVIA_SETTINGS"
 * file. The license manager attached through setStatusListener decides which features are
 * supported, and its status changes are forwarded to the listeners as state events.
 */
package com.lantavia.antitheft.sdk;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BdUtils;
import app.storage.NetworkUtils;
import app.storage.LicenseManager;
import logging.AppLogger;
import res.StringResources;

class InternalSettingsManager implements LicenseManager.StatusListener {

    private static final String TAG = "d";

    private static InternalSettingsManager instance = null;

    private Context context;
    private SharedPreferences prefs;
    private DevicePolicyManager policyManager;
    private ComponentName adminComponent;
    /**
     * A concurrent queue lets listeners be added or removed while notifyListeners iterates,
     * without a ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<AntitheftManager.StateListener> listeners;

    private LicenseManager licenseManager = null;

    /**
     * Asset path read by LockManager.startAlarm; while it is null the alarm cannot start.
     */
    String alarmSoundFile = null;

    /**
     * Kept only in memory, not in prefs, so it is gone when the process ends and must be supplied
     * again through setPushToken.
     */
    private String pushToken = null;

    /**
     * Writes the four user values in one apply() batch; the device name goes to NetworkUtils
     * instead of these prefs.
     */
    private void saveUserCredentials(String bdCredentialEncrypted, String bdCredential, String bdAccountType, String phoneName, String strClientId) {
        prefs.edit().putString("PREF_BD_USER_NAME", bdCredentialEncrypted)
                    .putString("PREF_BD_USER_TOKEN", bdCredential)
                    .putString("PREF_BD_ACCOUNT_TYPE", bdAccountType)
                    .putString("PREF_CLIENT_ID", strClientId).apply();
        NetworkUtils.setDeviceName(phoneName);
    }

    /**
     * Moves values from the "LANTAVIA_SETTINGS" file into the SDK preferences, then removes the
     * legacy keys so a later start skips them.
     */
    private void restoreLegacySettings() {
        SharedPreferences legacy = context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);

        if (legacy == null) {
            return;
        }

        // A leftover "PREF_DEVICE_NAME" in the new prefs also triggers the pass, so the device
        // name is moved into BdUtils even when no legacy keys remain.
        if (legacy.contains("bd_account_type") || legacy.contains("bd_user_credential_enc") ||
            legacy.contains("bd_user_credential") || legacy.contains("bd_user_name") ||
            legacy.contains("bd_user_token") || legacy.contains("C2DM_TOKEN") ||
            legacy.contains("DEVICE_ADMIN_ENABLED") || legacy.contains("DEVICE_LOCKED") ||
            legacy.contains("PHONE_NAME") || legacy.contains("GEOLOCATE_ENABLED") ||
            legacy.contains("LOCK_ENABLED") || legacy.contains("USER_LOGGED_IN") ||
            legacy.contains("WIPE_ENABLED") || prefs.contains("PREF_DEVICE_NAME")) {

            // Every legacy value is read here before the keys are removed below; reading after
            // removal would only return the defaults.
            String phoneName = legacy.getString("PHONE_NAME", null);
            boolean userTokenStored = legacy.getBoolean("USER_LOGGED_IN", false);

            String bdUserName = legacy.getString("bd_user_name", "");
            String bdUserToken = legacy.getString("bd_user_token", "");
            String bdUserAccountType = legacy.getString("bd_account_type", "");
            String C2DMToken = legacy.getString("C2DM_TOKEN", "");
            boolean geolocateEnabled = legacy.getBoolean("GEOLOCATE_ENABLED", false);
            boolean wipeEnabled = legacy.getBoolean("WIPE_ENABLED", false);
            boolean lockEnabled = legacy.getBoolean("LOCK_ENABLED", false);
            legacy.getBoolean("DEVICE_LOCKED", false);

            // The legacy keys are removed whether or not a user was logged in, so values from a
            // logged-out legacy install are discarded, not migrated.
            legacy.edit().remove("bd_user_credential")
                    .remove("bd_user_token")
                    .remove("bd_account_type")
                    .remove("bd_user_credential_enc")
                    .remove("bd_user_name")
                    .remove("USER_LOGGED_IN")
                    .remove("PHONE_NAME")
                    .remove("GEOLOCATE_ENABLED")
                    .remove("WIPE_ENABLED")
                    .remove("LOCK_ENABLED")
                    .remove("DEVICE_ADMIN_ENABLED")
                    .remove("DEVICE_LOCKED")
                    .remove("C2DM_TOKEN")
                    .apply();

            // Toggles, push token and credentials are carried over only for a logged-in legacy
            // user; the token is reported with a null reason, and the current client id is saved
            // with the credentials.
            if (userTokenStored) {
                setLocateEnabled(geolocateEnabled);
                setWipeEnabled(wipeEnabled);
                setLockEnabled(lockEnabled);
                reportC2dmToken(C2DMToken, null);
                saveUserCredentials(bdUserName, bdUserToken, bdUserAccountType, phoneName, getClientId());
            }

            // The name is read before its key is removed so the fallback below still sees it.
            // Removing the key also stops it from triggering this pass again on its own.
            String deviceName = prefs.getString("PREF_DEVICE_NAME", null);
            prefs.edit().remove("PREF_DEVICE_NAME").apply();
            // An empty or missing stored name falls back to the migrated phone name, then to the
            // default device name, so setDeviceName never gets an empty value.
            if (deviceName == null || deviceName.length() == 0) {
                deviceName = (userTokenStored && phoneName != null && phoneName.length() > 0)
                        ? phoneName : BdUtils.getDefaultDeviceName();
            }
            NetworkUtils.setDeviceName(deviceName);
        }
    }

    private String getClientId() {
        // Falls back to "example_client" both when the key is absent and when a null was stored
        // under it.
        String strClientId = prefs.getString("PREF_CLIENT_ID", "example_client");
        if (strClientId == null) {
            strClientId = "example_client";
        }

        return strClientId;

    }

    // Singleton interface
    static synchronized InternalSettingsManager getInstance() {
        // Returns null until getOrCreateInstance has run, and callers that cache the result keep
        // whatever came back at that moment.
        return instance;
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    static synchronized InternalSettingsManager getOrCreateInstance(Context context) {
        if (instance == null) {
            instance = new InternalSettingsManager(context);
        }
        return instance;
    }

    @Deprecated
    private void reportC2dmToken(String token, String reason) {
        SharedPreferences.Editor editor;

        // Whichever branch is taken, the reason goes into the same editor, so the token change and
        // the reason are applied together.
        if (token != null) {
            editor = prefs.edit().putString("PREF_BD_C2DM_TOKEN", token);
        }
        else {
            // if token is null remove it from prefs but only
            // if an "unregistered" reason is sent

            if (reason.equals("unregistered")) {
                editor = prefs.edit().remove("PREF_BD_C2DM_TOKEN");
            } else {
                editor = prefs.edit();
            }
        }

        editor.putString("PREF_BD_C2DM_REASON", reason).
                apply();
    }

    void setLocateEnabled(boolean status) {
        prefs.edit().putBoolean("PREF_AT_LOCATE_ENABLED", status).apply();
    }

    void setLockEnabled(boolean status) {
        prefs.edit().putBoolean("PREF_AT_LOCK_ENABLED", status).apply();
    }

    void setWipeEnabled(boolean status) {
        prefs.edit().putBoolean("PREF_AT_WIPE_ENABLED", status).apply();
    }

    void setPushToken(String token) {
        pushToken = token;
    }

    void setSendLocationEvent(boolean status) {
        prefs.edit().putBoolean("send_location_event", status).apply();
    }

    /**
     * Holds the last value AtUtils.sendAtSettings sent with status 200, either a status string or
     * a JSON object's text, for comparison with the next computed value.
     */
    void setAtSettings(String settingsStr) {
        prefs.edit().putString("PREF_AT_SETTINGS", settingsStr).apply();
    }

    /**
     * A value of -1 clears the key instead of being stored, so -1 itself is never saved.
     */
    void setLastFailThreshold(int time) {
        if (-1 == time) {
            prefs.edit().remove("last_fail_threshol").apply();
        } else {
            prefs.edit().putInt("last_fail_threshol", time).apply();
        }
    }

    /**
     * Keeps the manager for the feature checks and registers for onStatusChanged; before this
     * runs, isFeatureSupported reports every feature as unsupported.
     */
    void setStatusListener(LicenseManager manager) {
        licenseManager = manager;
        manager.addListener(this);
    }

    void setLocationLastSync(long time) {
        prefs.edit().putLong("PREF_LOCATION_LAST_SYNC", time).apply();
    }

    void setLocationLowBattery(String timeStr) {
        // A null string clears the key instead of being stored.
        if (null == timeStr) {
            prefs.edit().remove("location_low_batery").apply();
        } else {
            prefs.edit().putString("location_low_batery", timeStr).apply();
        }
    }

    void setPushIdAt(String pushToken) {
        prefs.edit().putString("PREF_PUSH_ID_AT", pushToken).apply();
    }

    void removeListener(AntitheftManager.StateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // License status 200 becomes event 715 and -200 becomes 716; any other status produces no
        // event.
        switch (status) {
            case 200:
                notifyListeners(715);
                break;

            case -200:
                notifyListeners(716);
                break;
        }
    }

    void clearAtSettings() {
        // Drops every registered listener as well as the three toggles and the answer number;
        // afterwards isLockEnabled, isWipeEnabled and isLocateEnabled fall back to true.
        if (!listeners.isEmpty()) {
            listeners.clear();
        }

        // Clear SDK values for Antitheft flags
        prefs.edit()
                .remove("PREF_AT_LOCK_ENABLED")
                .remove("PREF_AT_WIPE_ENABLED")
                .remove("PREF_AT_LOCATE_ENABLED")
                .remove("PREF_ANSWER_TO_NUMBER")
                .apply();
    }

    /**
     * Synchronized with the other admin methods on this instance. If removing the admin throws,
     * the error is logged, reported and swallowed, and the admin stays active.
     */
    synchronized void disableDeviceAdmin() {
        if (null == adminComponent || policyManager == null) {
            return;
        }

        if (policyManager.isAdminActive(adminComponent)) {

            try {
                policyManager.removeActiveAdmin(adminComponent);
            } catch (Exception e) {
                BdUtils.logError(TAG, "InternalSettingsManager - disableDeviceAdmin - SecurityException : " + Log.getStackTraceString(e));
                BdUtils.reportCrashUpload("InternalSettingsManager - disableDeviceAdmin Exception");
                BdUtils.logThrowable(e);
            }
        }
    }

    /**
     * Only opens the system screen that asks the user to activate this app's admin component, with
     * an explanation string. isDeviceAdminActive stays false until the user confirms there.
     */
    synchronized void requestDeviceAdmin(Activity activity) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(StringResources.deviceAdminExplanation));
        activity.startActivity(intent);
    }

    int getAlarmVolume() {
        // Defaults to 1 when LockManager has never saved a pre-alarm volume.
        return prefs.getInt("PREF_ALARM_VOLUME", 1);
    }

    String getPushToken() {
        return pushToken;
    }

    ComponentName getAdminComponent() {
        return adminComponent;
    }

    synchronized boolean isDeviceAdminActive() {
        return null != adminComponent && policyManager != null && policyManager.isAdminActive(adminComponent);
    }

    /**
     * Fetches the service again only if the constructor's lookup returned null.
     */
    DevicePolicyManager getPolicyManager() {
        if (policyManager == null) {
            policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }
        return policyManager;
    }

    boolean isSendLocationEvent() {
        return prefs.getBoolean("send_location_event", false);
    }

    String getAtSettings() {
        // Empty until something is sent, so the first computed status always differs and is sent.
        return prefs.getString("PREF_AT_SETTINGS", "");
    }

    boolean isLocateEnabled() {
        // The three feature toggles default to true, so each feature counts as on until it is
        // explicitly switched off.
        return prefs.getBoolean("PREF_AT_LOCATE_ENABLED", true);
    }

    long getLocationLastSync() {
        return prefs.getLong("PREF_LOCATION_LAST_SYNC", 0);
    }

    boolean isLockEnabled() {
        return prefs.getBoolean("PREF_AT_LOCK_ENABLED", true);
    }

            /**
             * Returns null, not an empty array, in four cases: permissions are missing, the Wi-Fi
             * service is absent, scan results are denied, or the results are null. Each cached
             * scan result becomes an object with mac_address, signal_strength (the level in dBm)
             * and ssid. A result that fails JSON conversion is logged and skipped.
             */
            synchronized JSONArray getWifiAccessPoints() {
                if (AtUtils.hasMissingPermissions(context)) {
                    return null;
                }

                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi == null) {
                    return null;
                }

                List<ScanResult> results;
                try {
                    results = wifi.getScanResults();

                } catch (SecurityException e) {
                    AppLogger.instance.warn(TAG, "SecurityException : " + e.getMessage());
                    return null;
                }

                if (results == null) {
                    return null;
                }
                JSONArray accessPoints = new JSONArray();
                for(ScanResult result : results)
                {
                    JSONObject ap = new JSONObject();
                    try {
                        ap.put("mac_address", result.BSSID);
                        ap.put("signal_strength", result.level);
                        ap.put("ssid", result.SSID);
                        accessPoints.put(ap);
                    } catch (JSONException e) {
                        BdUtils.logError(TAG, "JSONException : " + Log.getStackTraceString(e));
                    }
                }
                return accessPoints;
            }

    boolean isWipeEnabled() {
        return prefs.getBoolean("PREF_AT_WIPE_ENABLED", true);
    }

    boolean isFeatureAllowed(int feature) {
        // Asks the license manager's isAllowed, which is a separate check from the canUse call in
        // isFeatureSupported.
        return licenseManager.isAllowed(feature);
    }

    boolean isFeatureSupported(int feature) {
        // Reports false until setStatusListener has attached a license manager.
        if (licenseManager == null) {
            return false;
        } else {
            return licenseManager.canUse(feature);
        }
    }
    
    void notifyListeners(int event) {
        // Null entries are skipped; listeners run on the calling thread in the order they were
        // added.
        for(AntitheftManager.StateListener listener : listeners) {
            if (listener != null) {
                listener.onStateChanged(event);
            }
        }
    }

    void addListener(AntitheftManager.StateListener listener) {
        // The contains check makes a second add of the same listener a no-op, so the listener
        // receives each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void setAlarmVolume(int volume) {
        prefs.edit().putInt("PREF_ALARM_VOLUME", volume).apply();
    }

    private InternalSettingsManager(Context context) {

        this.context = context;

        // Prefs must be opened before restoreLegacySettings runs at the end, because that method
        // reads and writes them.
        prefs = this.context.getSharedPreferences("BDAntitheftSDK_PREFERENCES", Context.MODE_PRIVATE);
        policyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Points at this app's DeviceAdminStatusReceiver, which is the component
        // requestDeviceAdmin asks the user to activate and every admin check tests.
        adminComponent = new ComponentName(this.context, DeviceAdminStatusReceiver.class);

        listeners = new ConcurrentLinkedQueue<>();

        restoreLegacySettings();
    }

}
