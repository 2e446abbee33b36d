/*
 * Keeps the app-lock state in one private SharedPreferences file behind a lazily created
 * singleton. It stores failed-attempt and timeout counters, biometric lockout flags, the lock
 * mode, remembered package names and a JSON array of trusted Wi-Fi networks. The singleton is
 * built on the first getInstance call once EvroVioProvider has a context; building it registers a
 * ScreenStateReceiver, drops the cached usage-stats answer and rewrites the stored SSIDs. Trusted
 * Wi-Fi methods load the array through loadTrustedWifis, edit it and write the whole string back,
 * and the editing ones are synchronized on the instance. destroy unregisters the receiver, wipes
 * the file and clears the singleton, so the next getInstance starts afresh.
 */
package app.applock;

import kotlin.Triple;
import app.storage.BdUtils;
import app.storage.NetworkUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lantavia.epaassdk.applock.LockMode;
import com.lantavia.epaassdk.applock.TrustedWifi;
import com.lantavia.epaassdk.core.AppLockError;
import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.EvroVioResponseError;

import org.joda.time.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Class responsible for saving and retrieving the instance of the App Lock Settings.
 */
public class AppLockSettings {
    /**
     * Length of the window checked by isUnlockTimeoutActive: 30 seconds, which is 30000
     * milliseconds.
     */
    public static final long unlockTimeoutMillis = TimeUnit.SECONDS.toMillis(30);
    /**
     * Static and overwritten with the context's package name whenever an instance is constructed,
     * so the literal only holds until the first getInstance succeeds.
     */
    public static String packageName = "com.lantavia.security";

    /** Whether the usage access permission has been granted to the app. */
    public static boolean hasUsageAccess(Context context) {
        // Asks AppOpsManager on every call instead of reading the cached KEY_CAN_USE_USAGESTATS
        // value, so it reflects a grant or revocation the user just made.
        return AppLockUtils.hasUsageStatsPermission(context);
    }

    /**
     * Caches whether the usage access settings screen exists; the constructor removes it, so
     * canUseUsageStats recomputes it once per instance.
     */
    private static final String KEY_CAN_USE_USAGESTATS = "PREF_CAN_USE_USAGESTATS";
    /**
     * Legacy boolean form of the smart Wi-Fi switch; migrateLegacyPrefs converts it to
     * KEY_SMART_WIFI_STATUS and then deletes it.
     */
    private static final String KEY_SMART_WIFI = "PREF_SMART_WIFI";
    private static final String KEY_SMART_WIFI_STATUS = "PREF_SMART_WIFI_STATUS";
    /**
     * Holds the trusted networks as one JSON array string. Each object has ssid, bssid and
     * timestamp, plus latitude and longitude when a location was given.
     */
    private static final String KEY_TRUSTED_WIFIS = "PREF_TRUSTED_WIFIS";
    /**
     * Number of unlock timeouts granted by tryConsumeUnlockTimeout; only resetUnlockTimeoutCount
     * brings it back to zero.
     */
    private static final String KEY_UNLOCK_TIMEOUT_COUNT = "PREF_UNLOCK_TIMEOUT_CT";
    private static final String KEY_APPLOCK_FAILED_ATTEMPTS = "PREF_UNLOCK_APPLOCK_FAILED_ATTEMPS";
    private static final String KEY_SPM_FAILED_ATTEMPTS = "PREF_UNLOCK_SPM_FAILED_ATTEMPTS";
    private static final String KEY_BIOMET_LOCKOUT_ERROR = "PREF_BIOMETRICS_LOCKOUT_ERROR";
    private static final String KEY_BIOMET_LOCKOUT_ERROR_TIMESTAMP = "PREF_BIOMETRICS_LOCKOUT_ERROR_TIMESTAMP";
    private static final String KEY_BIOMET_LOCKOUT_PERM_ERROR = "PREF_BIOMETRICS_LOCKOUT_PERMANENT_ERROR";
    private static final String KEY_LAST_PROTECTED_PACK = "last-protected-pack";
    private static final String KEY_UNLOCKED_PACK_LAST = "last-unlocked-pack";
    private static final String KEY_LOCK_MODE = "lock-mode";
    /**
     * First time the smart-unlock dialog was recorded on a given day, kept once per day by
     * setSmartUnlockDialogTime.
     */
    private static final String KEY_SMART_UNLOCK_DIALOG_TIME = "PREF_SMART_UNLOCK_DIALOG_TIME";
    /**
     * Holds a SystemClock.elapsedRealtime value because isUnlockTimeoutActive compares it against
     * that clock; 0 means no timeout is running.
     */
    private static final String KEY_UNLOCK_TIMEOUT_LAST_CHECK = "PREF_UNLOCK_TIMEOUT_LAST_CHECK";
    private static final String KEY_USE_FINGERPRINT = "PREF_USE_FINGERPRINT";
    private static final String KEY_USE_RANDOM_KEYS = "PREF_USE_RANDOM_KEYS";
    private static final String KEY_UNSUPPORTED_BROWSER_NOTIF_DISABLED = "PREF_UNSUPPORTED_BROWSER_NOTIF_DISABLED";
    private static final String KEY_LOCKED_PACK = "locked-pack";
    private static final String KEY_PENDING_PACK = "pending-pack";
    private static final String KEY_FGND_BROADCAST_DISABLED = "PREF_FGND_BROADCAST_DISABLED";
    private static final String KEY_AUTO_LOCK = "PREF_AUTO_LOCK";
    private static final String KEY_TIMED_UNLOCK = "PREF_TIMED_UNLOCK";
    /**
     * Written by setUnlockTimestamp and read back by getTimeoutMillis.
     */
    private static final String KEY_UNLOCK_TIMESTAMP = "PREF_UNLOCK_TIMESTAMP";
    private static final String KEY_INTRUDER_PHOTOS = "PREF_INTRUDER_PHOTOS";
    /**
     * Written in the same edit as KEY_LAST_WIFI_BSSID by setLastWifi.
     */
    private static final String KEY_LAST_WIFI_SSID = "PREF_LAST_WIFI_SSID";
    private static final String KEY_LAST_WIFI_BSSID = "PREF_LAST_WIFI_BSSID";

    /**
     * Set to null by destroy, after which every preference method on this object fails; callers
     * must go back through getInstance.
     */
    private SharedPreferences prefs;
    /**
     * Registered in the constructor and unregistered in destroy, so each instance registers
     * exactly once.
     */
    private ScreenStateReceiver screenReceiver;
    private Context context;

    /**
     * Holds the singleton, and with it the Context, until destroy clears it; the lint suppression
     * covers keeping a Context in a static field.
     */
    @SuppressLint("StaticFieldLeak")
    protected static AppLockSettings instance;
    /**
     * JSON field names shared by every read and write of the trusted Wi-Fi array; renaming one
     * leaves entries already stored under the old name unreadable.
     */
    private final String ssidKey = "ssid";
    private final String bssidKey = "bssid";
    private final String latitudeKey = "latitude";
    private final String longitudeKey = "longitude";
    private final String timestampKey = "timestamp";

    /**
     * Kept only in memory and never written to preferences, so an instance created after destroy
     * starts with both values null.
     */
    private String pendingToken = null;
    private JSONObject pendingData = null;

    /**
     * Reached only through createInstance. The preferences must be opened before the usage-stats
     * cache is removed and the SSIDs are rewritten, because both steps use prefs.
     */
    private AppLockSettings(Context context) {
        this.context = context;
        packageName = this.context.getPackageName();
        prefs = this.context.getSharedPreferences("BDAntitheftSDK_PREFERENCES", Context.MODE_PRIVATE);

        // Screen on and off, user present, clock change and user switch broadcasts all go to
        // ScreenStateReceiver.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenStateFilter.addAction(Intent.ACTION_TIME_CHANGED);
        screenStateFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        screenStateFilter.addAction(Intent.ACTION_USER_FOREGROUND);

        screenReceiver = new ScreenStateReceiver();
        this.context.registerReceiver(screenReceiver, screenStateFilter);

        // Forces canUseUsageStats to check again on its first use after each construction.
        prefs.edit().remove(KEY_CAN_USE_USAGESTATS).apply();

        // Runs on every construction, so cleanSsid is applied again to values it has already
        // processed.
        encryptStoredSsids();
    }

    /**
     * Called at the start of isSmartWifiEnabled. A legacy boolean becomes the TCW_ENABLED or
     * TCW_DISABLED name. A status string that is neither name is deleted, so the TCW_ENABLED
     * default applies and WifiStatus.valueOf does not throw.
     */
    private void migrateLegacyPrefs() {
        if (prefs.contains(KEY_SMART_WIFI)) {
            setSmartWifiStatus(prefs.getBoolean(KEY_SMART_WIFI, true));
            prefs.edit().remove(KEY_SMART_WIFI).apply();
        }
        if (prefs.contains(KEY_SMART_WIFI_STATUS)) {
            String statusStr = prefs.getString(KEY_SMART_WIFI_STATUS, WifiStatus.TCW_ENABLED.name());
            if (!statusStr.equals(WifiStatus.TCW_ENABLED.name()) && !statusStr.equals(WifiStatus.TCW_DISABLED.name())) {
                prefs.edit().remove(KEY_SMART_WIFI_STATUS).apply();
            }
        }
    }

    /**
     * Passes each stored ssid through AppLockApi.cleanSsid and writes the array back. If an entry
     * has no ssid the loop stops there and later entries keep their values, but the partly updated
     * array is still saved. With nothing stored, the key is written as an empty array "[]".
     */
    private synchronized void encryptStoredSsids() {
        JSONArray trustedArray = loadTrustedWifis();
        try {
            for (int i = 0; i < trustedArray.length(); i++) {
                JSONObject entry = trustedArray.getJSONObject(i);
                String plain = entry.getString(ssidKey);
                entry.put(ssidKey, AppLockApi.cleanSsid(plain));
            }
        } catch (JSONException e) {
        }
        String jsonString = trustedArray.toString();
        prefs.edit().putString(KEY_TRUSTED_WIFIS, jsonString).apply();
    }

    /**
     * Synchronized on the class and re-checks instance, so two threads racing through getInstance
     * build a single object. If the provider has no context yet, instance stays null.
     */
    private static synchronized void createInstance() {
        Context context = EvroVioProvider.INSTANCE.getContext();
        if (instance == null && context != null) {
            instance = new AppLockSettings(context);
        }
    }

    /**
     * Returns null while EvroVioProvider has no context; a later call tries again.
     */
    public static AppLockSettings getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * <p>
     * Get the values for latitude and longitude from the JSON object
     * representing a trusted wifi.
     * <p>
     * Returns a pair (2-tuple) with latitude and longitude as doubles.
     */
    private kotlin.Pair<Double, Double> parseLocation(JSONObject trustedWifiObject) {
        // getDouble throws when a key is missing or not numeric. Latitude is read first, so an
        // entry with only a latitude yields (latitude, null) and an entry with neither yields
        // (null, null).
        Double latitude = null;
        Double longitude = null;

        try {
            latitude = trustedWifiObject.getDouble(latitudeKey);
            longitude = trustedWifiObject.getDouble(longitudeKey);
        } catch (JSONException e) {
            // do nothing
        }
        return new kotlin.Pair<>(latitude, longitude);
    }

    /**
     * <p>
     * Load the saved trusted wifis as a JSONArray
     *
     * @return the JSONArray of preference PREF_TRUSTED_WIFIS
     */
    private synchronized JSONArray loadTrustedWifis() {
        // A missing key and an unparsable string both give an empty array. A parse failure is only
        // logged, and the next write replaces the bad value.
        String jsonString = prefs.getString(KEY_TRUSTED_WIFIS, null);
        JSONArray trustedArray = new JSONArray();
        if (jsonString == null)
            return trustedArray;

        try {
            trustedArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            BdUtils.logError(getClass().getSimpleName(), Log.getStackTraceString(e));
        }

        return trustedArray;
    }

    /**
     * Compares year and day of year in the default time zone. So 23:59 and 00:01 on the next day
     * differ, while 00:01 and 23:59 on the same day match. A stored 0 is the epoch and never
     * matches a current time.
     */
    boolean isSameDay(long ts1, long ts2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(new Date(ts1));
        calendar2.setTime(new Date(ts2));
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Answers whether some activity handles the usage access settings intent, not whether
     * permission is granted. The answer stays cached in preferences until the constructor or
     * clearPrefs removes it.
     */
    boolean canUseUsageStats() {
        if (prefs.contains(KEY_CAN_USE_USAGESTATS)) {
            return prefs.getBoolean(KEY_CAN_USE_USAGESTATS, false);
        }

        PackageManager pm = context.getPackageManager();
        boolean hasUsageStats = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).resolveActivityInfo(pm, 0) != null;

        prefs.edit().putBoolean(KEY_CAN_USE_USAGESTATS, hasUsageStats).apply();
        return hasUsageStats;
    }

    public boolean isUnlockTimeoutActive() {
        long lastTimeoutCheckMillis = getUnlockTimeoutLastCheck();
        // True only while the stored check time lies within the last 30 seconds of
        // elapsedRealtime. Example: a check at 100000 and now at 110000 leaves 20000, so true; at
        // 131000 it leaves -1000, so false. The upper bound rejects a check time ahead of now,
        // such as one kept across a reboot after elapsedRealtime restarted.
        long currentTimeMillis = SystemClock.elapsedRealtime();
        long timeoutEndMillis = lastTimeoutCheckMillis + unlockTimeoutMillis;
        long millisUntilTimeoutEnd = timeoutEndMillis - currentTimeMillis;

        if (millisUntilTimeoutEnd > 0 && millisUntilTimeoutEnd <= unlockTimeoutMillis) {
            return true;
        }
        // Every inactive result clears the stored check, so a stale value is not compared again.
        setUnlockTimeoutLastCheck(0);
        return false;
    }

    /**
     * Both ssid and bssid must equal those of one stored entry; a null argument returns false
     * without loading the list.
     */
    boolean isTrustedWifi(String ssid, String bssid) {
        if (ssid == null || bssid == null) {
            return false;
        }

        for (TrustedWifi trustedWifi : getTrustedWifis()) {
            if (trustedWifi.getSsid() != null && trustedWifi.getBssid() != null &&
                    trustedWifi.getSsid().equals(ssid) && trustedWifi.getBssid().equals(bssid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * <p>
     * Remove the given bssid from the list of trusted wifis.
     *
     * @param bssid String representation of BSSID
     * @return Returns the timestamp of the saved trusted network.
     * If not found, returns 0.
     */
    synchronized long removeTrustedWifi(String bssid, String ssid) {
        if (TextUtils.isEmpty(bssid) || TextUtils.isEmpty(ssid)) {
            return 0;
        }

        JSONArray trustedArray = loadTrustedWifis();
        JSONArray updatedArray = new JSONArray();
        long timestamp = 0;

        try {
            for (int i = 0; i < trustedArray.length(); i++) {
                JSONObject trustedWifiObject = trustedArray.getJSONObject(i);
                String currentBssid = trustedWifiObject.getString(bssidKey);
                String currentSsid = trustedWifiObject.getString(ssidKey);

                if (currentBssid.equals(bssid) && currentSsid.equals(ssid)) {
                    timestamp = trustedWifiObject.optLong(timestampKey);
                } else {
                    // add everything which is not supposed to be removed
                    updatedArray.put(trustedWifiObject);
                }
            }
        } catch (JSONException e) {
            return 0;
        }
        // Written even when nothing matched, which rewrites the same content.
        prefs.edit().putString(KEY_TRUSTED_WIFIS, updatedArray.toString()).apply();
        return timestamp;
    }

    public void resetUnlockTimeoutCount() {
        prefs.edit().putInt(KEY_UNLOCK_TIMEOUT_COUNT, 0).apply();
    }

    public void resetAppLockFailedAttempts() {
        prefs.edit().putInt(KEY_APPLOCK_FAILED_ATTEMPTS, 0).apply();
    }

    public void resetSpmFailedAttempts() {
        prefs.edit().putInt(KEY_SPM_FAILED_ATTEMPTS, 0).apply();
    }

    void setPendingData(JSONObject pendingData) {
        this.pendingData = pendingData;
    }

    void setPendingToken(String pendingToken) {
        this.pendingToken = pendingToken;
    }

    void setBiometricsLockoutError(boolean hasError) {
        prefs.edit().putBoolean(KEY_BIOMET_LOCKOUT_ERROR, hasError).apply();
    }

    void setBiometricsLockoutErrorTimestamp(long timestamp) {
        prefs.edit().putLong(KEY_BIOMET_LOCKOUT_ERROR_TIMESTAMP, timestamp).apply();
    }

    void setBiometricsLockoutPermanentError(boolean hasError) {
        prefs.edit().putBoolean(KEY_BIOMET_LOCKOUT_PERM_ERROR, hasError).apply();
    }

    public void setLastProtectedPack(String pack) {
        prefs.edit().putString(KEY_LAST_PROTECTED_PACK, pack).apply();
    }

    public void setLastUnlockedPack(String pack) {
        prefs.edit().putString(KEY_UNLOCKED_PACK_LAST, pack).apply();
    }

    /**
     * Stored by enum name; getLockMode returns that string and falls back to EVERYTIME.
     */
    synchronized void setLockMode(LockMode lockMode) {
        prefs.edit().putString(KEY_LOCK_MODE, lockMode.name()).apply();
    }

    /**
     * Keeps only the first timestamp of each day. With 09:00 stored, a call at 18:00 the same day
     * is ignored, and a call the next morning replaces it. A stored 0 never matches, so the first
     * call always writes.
     */
    void setSmartUnlockDialogTime(long timestamp) {
        long prevTime = prefs.getLong(KEY_SMART_UNLOCK_DIALOG_TIME, 0);

        if (!isSameDay(prevTime, timestamp)) {
            prefs.edit().putLong(KEY_SMART_UNLOCK_DIALOG_TIME, timestamp).apply();
        }
    }

    /**
     * Writes the enum name, which is the form isSmartWifiEnabled reads with valueOf.
     */
    void setSmartWifiStatus(boolean status) {
        prefs.edit().putString(KEY_SMART_WIFI_STATUS, (status ? WifiStatus.TCW_ENABLED : WifiStatus.TCW_DISABLED).name()).apply();
    }

    /**
     * Expects an elapsedRealtime value, or 0 to clear the timeout.
     */
    public void setUnlockTimeoutLastCheck(long timestamp) {
        prefs.edit().putLong(KEY_UNLOCK_TIMEOUT_LAST_CHECK, timestamp).apply();
    }

    void setUseFingerprint(boolean useFingerprint) {
        prefs.edit().putBoolean(KEY_USE_FINGERPRINT, useFingerprint).apply();
    }

    public void setUseRandomKeys(boolean useRandomKeys) {
        prefs.edit().putBoolean(KEY_USE_RANDOM_KEYS, useRandomKeys).apply();
    }

    /**
     * Grants a timeout when failed attempts reach 5 or at least two timeouts were already granted;
     * granting clears the failed attempts and adds one to the count. Example: 5 failures and count
     * 0 give true, leaving 0 failures and count 1, so the next call gives false. From count 2 on,
     * every call returns true until resetUnlockTimeoutCount runs.
     */
    public boolean tryConsumeUnlockTimeout() {
        int unlockTimeoutCt = prefs.getInt(KEY_UNLOCK_TIMEOUT_COUNT, 0);
        if (getAppLockFailedAttempts() >= 5 || unlockTimeoutCt >= 2) {
            resetAppLockFailedAttempts();
            prefs.edit().putInt(KEY_UNLOCK_TIMEOUT_COUNT, unlockTimeoutCt + 1).apply();
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the second element from AppLockApi.getCurrentWifiInfo is null. Otherwise
     * the first element serves as a preference key whose integer counter grows by one, and
     * setSmartUnlockDialogTime records now unless a time is already stored for today.
     */
    public void recordUnlockAttempt() {
        Triple<String, String, EvroVioResponseError<AppLockError.WifiError>> wifiInfo = AppLockApi.getCurrentWifiInfo();
        if (wifiInfo.getSecond() == null) {
            return;
        }
        String prefKey = wifiInfo.getFirst();
        int currentValue = prefs.getInt(prefKey, 0);
        prefs.edit().putInt(prefKey, currentValue + 1).apply();
        setSmartUnlockDialogTime(DateTimeUtils.currentTimeMillis());
    }

    /**
     * <p>
     * Update the location for a wifi that is already trusted.
     * Note: the previous wifi entry will be deleted.
     */
    synchronized void updateWifiLocation(String ssid, String bssid, long timestamp, Location location) {
        JSONArray trustedArray = loadTrustedWifis();

        try {
            for (int i = 0; i < trustedArray.length(); i++) {
                JSONObject trustedWifiObject = trustedArray.getJSONObject(i);

                String currentBssid = trustedWifiObject.getString(bssidKey);

                if (!currentBssid.equals(bssid)) {
                    continue;
                }

                saveTrustedWifi(ssid, bssid, timestamp, location);
            }
        } catch (JSONException e) {
            // do nothing
        }

    }

    /**
     * <p>
     * Persist information about the current wifi.
     */
    synchronized void saveTrustedWifi(String ssid, String bssid, long timestamp, Location location) {
        JSONArray trustedArray = loadTrustedWifis();

        try {
            JSONObject trustedWifiObject = new JSONObject();
            if (TextUtils.isEmpty(ssid))
                return;

            trustedWifiObject.put(ssidKey, ssid);

            if (TextUtils.isEmpty(bssid))
                return;

            trustedWifiObject.put(bssidKey, bssid);

            // if this wifi is already in the trusted wifis list
            // remove it and resave it so that the timestamp is updated
            for (int i = 0; i < trustedArray.length(); i++) {
                JSONObject trustedWifiPrevious = trustedArray.getJSONObject(i);

                String currentBssid = trustedWifiPrevious.getString(bssidKey);

                if (!currentBssid.equals(bssid)) {
                    continue;
                }

                trustedArray.remove(i);
            }

            // Every saved entry gets a timestamp, which getTrustedWifis needs because it reads the
            // field with getLong.
            trustedWifiObject.put(timestampKey, timestamp);

            // Without a location the entry has no coordinates, and parseLocation yields nulls for
            // it.
            if (location != null) {
                trustedWifiObject.put(latitudeKey, location.getLatitude());
                trustedWifiObject.put(longitudeKey, location.getLongitude());
            }

            // add the new trusted wifi
            trustedArray.put(trustedWifiObject);

        } catch (JSONException e) {
            return;
        }

        String prefValue = trustedArray.toString();
        prefs.edit().putString(KEY_TRUSTED_WIFIS, prefValue).apply();
    }

    /**
     * Removes every key in the preference file: trusted networks, counters, lock mode and the
     * usage-stats cache.
     */
    void clearPrefs() {
        prefs.edit().clear().apply();
    }

    /**
     * The receiver is unregistered while context and receiver are still set; then the file is
     * wiped and the singleton dropped. This object must not be used afterwards because prefs is
     * null, and the next getInstance builds a new instance with a fresh receiver.
     */
    public void destroy() {
        context.unregisterReceiver(screenReceiver);
        clearPrefs();
        prefs = null;
        screenReceiver = null;
        instance = null;
    }

    public JSONObject getPendingData() {
        return pendingData;
    }

    public String getPendingToken() {
        return pendingToken;
    }

    boolean isBiometricsLockoutError() {
        return prefs.getBoolean(KEY_BIOMET_LOCKOUT_ERROR, false);
    }

    long getBiometricsLockoutErrorTimestamp() {
        return prefs.getLong(KEY_BIOMET_LOCKOUT_ERROR_TIMESTAMP, 0);
    }

    boolean isBiometricsLockoutPermanentError() {
        return prefs.getBoolean(KEY_BIOMET_LOCKOUT_PERM_ERROR, false);
    }

    public String getLastProtectedPack() {
        return prefs.getString(KEY_LAST_PROTECTED_PACK, null);
    }

    public String getLastUnlockedPack() {
        return prefs.getString(KEY_UNLOCKED_PACK_LAST, null);
    }

    synchronized String getLockMode() {
        return prefs.getString(KEY_LOCK_MODE, LockMode.EVERYTIME.name());
    }

    long getSmartUnlockDialogTime() {
        return prefs.getLong(KEY_SMART_UNLOCK_DIALOG_TIME, 0);
    }

    /**
     * Runs migrateLegacyPrefs first so valueOf only sees a valid name; with nothing stored, the
     * feature counts as enabled.
     */
    boolean isSmartWifiEnabled() {
        migrateLegacyPrefs();
        return WifiStatus.valueOf(prefs.getString(KEY_SMART_WIFI_STATUS, WifiStatus.TCW_ENABLED.name())) == WifiStatus.TCW_ENABLED;
    }

    public long getUnlockTimeoutLastCheck() {
        return prefs.getLong(KEY_UNLOCK_TIMEOUT_LAST_CHECK, 0);
    }

    /**
     * <p>
     * Get a list of all trusted wifis.
     *
     * @return Returns a list of TrustedWifi objects.
     */
    synchronized List<TrustedWifi> getTrustedWifis() {
        JSONArray trustedArray = loadTrustedWifis();
        List<TrustedWifi> trustedWifis = new ArrayList<>();
        try {
            if (trustedArray.length() == 0) {
                return Collections.emptyList();
            }
            int length = trustedArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject trustedWifiObject = trustedArray.getJSONObject(i);

                String bssid = trustedWifiObject.getString(bssidKey);
                String ssid = trustedWifiObject.getString(ssidKey);
                kotlin.Pair<Double, Double> location = parseLocation(trustedWifiObject);
                long timeSaved = trustedWifiObject.getLong(timestampKey);

                trustedWifis.add(new TrustedWifi(ssid, bssid, location.getFirst(), location.getSecond(), timeSaved));
            }

            return trustedWifis;
        } catch (JSONException e) {
            return Collections.emptyList();
        }
    }

    public int getAppLockFailedAttempts() {
        return prefs.getInt(KEY_APPLOCK_FAILED_ATTEMPTS, 0);
    }

    public int getSpmFailedAttempts() {
        return prefs.getInt(KEY_SPM_FAILED_ATTEMPTS, 0);
    }

    public boolean isUnsupportedBrowserNotifDisabled() {
        return prefs.getBoolean(KEY_UNSUPPORTED_BROWSER_NOTIF_DISABLED, false);
    }

    /**
     * Defaults to true, so fingerprint use is on until it is turned off.
     */
    boolean isUseFingerprint() {
        return prefs.getBoolean(KEY_USE_FINGERPRINT, true);
    }

    public boolean isUseRandomKeys() {
        return prefs.getBoolean(KEY_USE_RANDOM_KEYS, false);
    }

    /**
     * Reads and then writes. apply updates the in-memory map at once, so a following
     * getAppLockFailedAttempts sees the new value, which feeds the check for 5 in
     * tryConsumeUnlockTimeout.
     */
    public void incrementAppLockFailedAttempts() {
        prefs.edit().putInt(KEY_APPLOCK_FAILED_ATTEMPTS, prefs.getInt(KEY_APPLOCK_FAILED_ATTEMPTS, 0) + 1).apply();
    }

    public void incrementSpmFailedAttempts() {
        prefs.edit().putInt(KEY_SPM_FAILED_ATTEMPTS, prefs.getInt(KEY_SPM_FAILED_ATTEMPTS, 0) + 1).apply();
    }

    /**
     * Persisted by name(). Renaming a constant makes valueOf throw on previously stored values.
     */
    // Members under the names AppLockManager, ApplockManager and AppLockEngine use.

    /** Same as {@link #getInstance()}. */
    public static AppLockSettings getSettings() {
        return getInstance();
    }

    /**
     * Set by setAppId and setConfig and kept in memory only.
     */
    private String appId;
    private JSONObject config;

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setConfig(JSONObject config) {
        this.config = config;
    }

    String getLockModeName() {
        return getLockMode();
    }

    /**
     * Both package getters return null when nothing was stored.
     */
    public String getLockedPackage() {
        return prefs.getString(KEY_LOCKED_PACK, null);
    }

    public void setLockedPackage(String packageName) {
        prefs.edit().putString(KEY_LOCKED_PACK, packageName).apply();
    }

    public String getPendingPackage() {
        return prefs.getString(KEY_PENDING_PACK, null);
    }

    public void setPendingPackage(String packageName) {
        prefs.edit().putString(KEY_PENDING_PACK, packageName).apply();
    }

    public boolean isForegroundBroadcastDisabled() {
        return prefs.getBoolean(KEY_FGND_BROADCAST_DISABLED, false);
    }

    /** A smart unlock on the current Wi-Fi: counted towards offering to trust it. */
    public void startSmartUnlock() {
        // Shares recordUnlockAttempt's early return when the current Wi-Fi info has no second
        // element.
        recordUnlockAttempt();
    }

    /** Smart Wi-Fi: locked apps open without the PIN on a trusted Wi-Fi. */
    boolean isTrustedWifiOnly() {
        // Reads the same smart Wi-Fi flag as isPinLocked, so the two always agree.
        return isSmartWifiEnabled();
    }

    void setTrustedWifiOnly(boolean enabled) {
        // Writes the status that isTrustedWifiOnly, isPinLocked and isSmartWifiEnabled all read.
        setSmartWifiStatus(enabled);
    }

    /** Whether the trusted Wi-Fi may stand in for the PIN (the smart Wi-Fi setting). */
    boolean isPinLocked() {
        return isSmartWifiEnabled();
    }

    boolean isPinSet() {
        // Asks NetworkUtils on every call; this class stores nothing about the PIN.
        return NetworkUtils.hasPasswordSet();
    }

    boolean isTrustedWifiMatch(String ssid, String bssid) {
        return isTrustedWifi(ssid, bssid);
    }

    /** Saves the Wi-Fi as trusted. */
    void addUnlockAttempt(String ssid, String bssid, long timestamp, Location location) {
        // Goes through saveTrustedWifi, so an empty ssid or bssid is ignored.
        saveTrustedWifi(ssid, bssid, timestamp, location);
    }

    /** Updates a trusted Wi-Fi with its location. */
    void addWifiAttempt(String ssid, String bssid, long timestamp, Location location) {
        // Does nothing for a bssid that is not yet trusted.
        updateWifiLocation(ssid, bssid, timestamp, location);
    }

    void setLastWifi(String ssid, String bssid) {
        // One edit, so both values are written together.
        prefs.edit().putString(KEY_LAST_WIFI_SSID, ssid).putString(KEY_LAST_WIFI_BSSID, bssid).apply();
    }

    /**
     * Reads the fingerprint flag, which defaults to true.
     */
    boolean isBiometricsEnabled() {
        return isUseFingerprint();
    }

    void setBiometricsEnabled(boolean enabled) {
        setUseFingerprint(enabled);
    }

    boolean isAutoLock() {
        return prefs.getBoolean(KEY_AUTO_LOCK, false);
    }

    void setAutoLockEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_LOCK, enabled).apply();
    }

    void setTimedUnlockEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_TIMED_UNLOCK, enabled).apply();
    }

    /** Wall-clock time of the last timed (biometric) unlock, 0 when none. */
    void setUnlockTimestamp(long timestamp) {
        prefs.edit().putLong(KEY_UNLOCK_TIMESTAMP, timestamp).apply();
    }

    /**
     * Returns the value saved by setUnlockTimestamp (a wall-clock time, or 0), not a duration.
     */
    long getTimeoutMillis() {
        return prefs.getLong(KEY_UNLOCK_TIMESTAMP, 0);
    }

    void setIntruderPhotos(boolean enabled) {
        prefs.edit().putBoolean(KEY_INTRUDER_PHOTOS, enabled).apply();
    }

    /** Same as {@link #clearPrefs()}. */
    void clearAll() {
        clearPrefs();
    }

    /** Same as {@link #destroy()}. */
    void release() {
        destroy();
    }

    /**
     * migrateLegacyPrefs keeps only these two names in KEY_SMART_WIFI_STATUS.
     */
    enum WifiStatus {
        TCW_DISABLED,
        TCW_ENABLED
    }
}
