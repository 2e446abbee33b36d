package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Process-wide singleton holding the scan settings in the "SCAN_SDK_SETTINGS" preferences file;
 * the config object lives only in memory and is lost with the process.
 */
class ScanPreferences
{
    private static ScanPreferences instance = null;

    private Context context = null;
    private SharedPreferences prefs = null;
    private JSONObject config = null;


    /**
     * Runs once per process from the constructor. It copies the old SD-mount flag into the new
     * file and then deletes the old key, so later runs return early at the contains check.
     */
    private void migrateLegacySdMountSetting() {
        SharedPreferences legacyPrefs = context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);
        if (legacyPrefs == null) {
            return;
        }

        if (!legacyPrefs.contains("SCAN_SD_MOUNT_STATUS")) {
            return;
        }

        // Any stored value other than "OFF", including an empty string, turns on-mount scanning
        // on.
        if (legacyPrefs.getString("SCAN_SD_MOUNT_STATUS", "").equals("OFF")) {
            setOnMount(false);
        } else {
            setOnMount(true);
        }

        // After a migration, on-install scanning is always switched on, whatever its previous
        // value.
        setOnInstall(true);
        legacyPrefs.edit().remove("SCAN_SD_MOUNT_STATUS").apply();
    }


    /**
     *
     * @param context Context
     * @return ScanPreferences Instance of ScanPreferences
     */
    static synchronized ScanPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ScanPreferences(context);
        }
        return instance;
    }

    /**
     *
     * @return long time of reboot
     */
    long getLastBootTimestamp() {
        return prefs.getLong("LAST_BOOT_TIMESTAMP", 0);
    }

    /**
     *
     * @return boolean True if scan action on install is active in prefs, false otherwise
     */
    boolean isOnInstall() {
        return prefs.getBoolean("ON_INSTALL_STATUS", false);
    }

    /**
     *
     * @return boolean True if scan action on mount is active in prefs, false otherwise
     */
    boolean isOnMount() {
        return prefs.getBoolean("ON_MOUNT_STATUS", false);
    }

    /**
     *
     * @return boolean True if SDK should scan at reboot
     */
     boolean isScanAtBoot() {
        return prefs.getBoolean("SCAN_AT_BOOT_STATUS", false);
    }

    /**
     *
     * @param onInstall State of action
     */
    void setOnInstall(boolean onInstall) {
        prefs.edit().putBoolean("ON_INSTALL_STATUS", onInstall).apply();
    }

    /**
     *
     * @param onMount State of action
     */
    void setOnMount(boolean onMount) {
        prefs.edit().putBoolean("ON_MOUNT_STATUS", onMount).apply();
    }

    /**
     *
     * @param scanAtBoot State of action
     */
    void setScanAtBoot(boolean scanAtBoot) {
        prefs.edit().putBoolean("SCAN_AT_BOOT_STATUS", scanAtBoot).apply();
    }

    /**
     *
     * @return JSONObject Config object or null
     */
    JSONObject getConfig() {
        return config;
    }

    /**
     *
     * @return long value of last query scanner
     */
    long getLastQueryScannerToUse() {
        return prefs.getLong("LAST_QUERY_SCANNER_TO_USE", 0);
    }

    /**
     *
     * @return long value of the last scan duration, -1 if it has not started any scans
     */
    long getLastScanDuration()
    {
        return prefs.getLong("LAST_SCAN_DURATION", -1);
    }

    boolean isOnDownload(){
        return prefs.getBoolean("ON_DOWNLOAD_STATUS", false);
    }

    /**
     *
     * @return boolean Storage scan state;
     */
    boolean isStorageScan() {
        return prefs.getBoolean("STORAGE_SCAN_STATUS", true);
    }

    /**
     *
     * @return boolean True if sdk has storage permissions. False otherwise
     */
    boolean isStoragePermissionGranted() {
        return prefs.getBoolean("STORAGE_PERMISSION_GRANTED", false);
    }


    /**
     * @return boolean True if SDK can upload results
     */
    boolean isUploadEnabled(){
        return prefs.getBoolean("UPLOAD_STATUS", false);
    }

    /**
     * @param config Config object of SDK
     */
    void setConfig(JSONObject config) {
        this.config = config;
    }

    /**
     *
     * @param lastBootTimestamp Last reboot timestamp
     */
    void setLastBootTimestamp(long lastBootTimestamp) {
        prefs.edit().putLong("LAST_BOOT_TIMESTAMP", lastBootTimestamp).apply();
    }

    /**
     *
     * @param lastTimestamp Sets the last checked timestamp for query scanner usage
     */
    void setLastQueryScannerToUse(long lastTimestamp) {
        prefs.edit().putLong("LAST_QUERY_SCANNER_TO_USE", lastTimestamp).apply();
    }

    /**
     * 
     * @param lastTimestamp Sets the last scan duration value.
     */
    void setLastScanDuration(long lastTimestamp)
    {
        prefs.edit().putLong("LAST_SCAN_DURATION", lastTimestamp).apply();
    }

    void setOnDownload(boolean onDownload)
    {
        prefs.edit().putBoolean("ON_DOWNLOAD_STATUS", onDownload).apply();
    }

    /**
     *
     * @param storageScan New state for storage scan
     */
    void setStorageScan(boolean storageScan) {
        prefs.edit().putBoolean("STORAGE_SCAN_STATUS", storageScan).apply();
    }

    /**
     *
     * @param grantState New state for storage permissions
     */
    void setStoragePermissionGranted(boolean grantState) {
        prefs.edit().putBoolean("STORAGE_PERMISSION_GRANTED", grantState).apply();
    }

    /**
     * @param state New state for upload status
     */
    void setUploadEnabled(boolean state) {
        this.prefs.edit().putBoolean("UPLOAD_STATUS", state).apply();
    }


    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold an
     * Activity alive.
     */
    private ScanPreferences(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("SCAN_SDK_SETTINGS", Context.MODE_PRIVATE);
        // Must run after prefs is assigned, because the migration writes through the setters.
        migrateLegacySdMountSetting();
    }
}
