/*
 * Wraps one SharedPreferences file as a lazily created singleton that stores the EULA flag, the
 * password hash and length, device identifiers and name, the app version and the third-party
 * license flag. On first creation it moves a few values from two older preference files into the
 * current file. It also drops obsolete keys and records the package's first install time. The
 * static accessors read the singleton directly, so initialize must run before any of them.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

class PreferenceStore {
    private static PreferenceStore instance = null;
    private SharedPreferences prefs = null;
    private Context context = null;
    /**
     * First install time of the package, or the construction time when the package info cannot be
     * found.
     */
    private long installTime = 0;

    private PreferenceStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("GLOBAL_SHARED_SETTINGS", Context.MODE_PRIVATE);

        // Runs before the cleanup below so that migrated values land in the new file first.
        migrateLegacyPreferences();

        if (prefs.contains("PREF_PASSWORD_SYNC")) {
            prefs.edit().remove("PREF_PASSWORD_SYNC").apply();
        }

        if (prefs.contains("CLIENT_ID")) {
            prefs.edit().remove("CLIENT_ID").apply();
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);

            // Not read by any method in this class.
            installTime = info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // will use current time
            installTime = System.currentTimeMillis();
        }
    }

    /**
     * Throws NullPointerException if initialize has not been called yet.
     */
    static synchronized boolean isEulaAccepted() {
        return instance.prefs.getBoolean("EULA_ACCEPTED", false);
    }

    static synchronized PreferenceStore getInstance() {
        return instance;
    }

    static synchronized long getStartLoggingTimestamp() {
        return instance.prefs.getLong("START_LOGGING_TIMESTAMP", 0);
    }

    static synchronized PreferenceStore initialize(Context context) {
        // Later calls ignore their context and return the first instance.
        if (instance == null)
            instance = new PreferenceStore(context);

        return instance;
    }

    /**
     * Each legacy value is copied only if present, then removed from the old file, so repeated
     * runs migrate nothing twice.
     */
    private void migrateLegacyPreferences() {
        SharedPreferences oldPreferences = context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);

        if (oldPreferences != null) {
            if (oldPreferences.contains("EULA_ACCEPTED_2")) {
                boolean eulaAccepted = oldPreferences.getBoolean("EULA_ACCEPTED_2", false);
                oldPreferences.edit().remove("EULA_ACCEPTED_2").apply();
                // The EULA flag is renamed on the way; the password keys keep their names.
                prefs.edit().putBoolean("EULA_ACCEPTED", eulaAccepted).apply();
            }
        }

        oldPreferences = context.getSharedPreferences("BDAntitheftSDK_PREFERENCES", Context.MODE_PRIVATE);

        if (oldPreferences != null) {
            if (oldPreferences.contains("PREF_PASSWORD_MD5")) {
                String passwordHash = oldPreferences.getString("PREF_PASSWORD_MD5", null);
                oldPreferences.edit().remove("PREF_PASSWORD_MD5").apply();
                prefs.edit().putString("PREF_PASSWORD_MD5", passwordHash).apply();
            }

            if (oldPreferences.contains("PREF_PASSWORD_LEN")) {
                int passwordLength = oldPreferences.getInt("PREF_PASSWORD_LEN", 0);
                oldPreferences.edit().remove("PREF_PASSWORD_LEN").apply();
                prefs.edit().putInt("PREF_PASSWORD_LEN", passwordLength).apply();
            }
        }
    }

    static synchronized void setStartLoggingTimestamp(long timestamp) {
        instance.prefs.edit().putLong("START_LOGGING_TIMESTAMP", timestamp).apply();
    }

    /**
     * Hashes the input with HashUtils and compares it with the stored hash. When no hash is
     * stored, the comparison is against an empty string.
     */
    boolean checkPassword(String password) {
        String provided = HashUtils.hash(password);
        boolean r = (getPasswordHash().equals(provided));

        if (r)
            if (prefs.getInt("PREF_PASSWORD_LEN", -1) != password.length())
                prefs.edit().putInt("PREF_PASSWORD_LEN", password.length()).apply();

        return r;
    }

    String getPasswordHash() {
        // Empty string when unset, which hasPasswordSet treats as no password.
        return prefs.getString("PREF_PASSWORD_MD5", "");
    }

    int getPasswordLength() {
        return prefs.getInt("PREF_PASSWORD_LEN", 0);
    }

    boolean isPasswordSynced() {
        return prefs.getBoolean("PREF_PASSWORD_SYNC_1", false);
    }

    int getAppVersionCode() {
        return prefs.getInt("app_version_code", -1);
    }

    String getDeviceId() {
        // Removes the older device id key on each read; only DEVICE_ID_3 is returned.
        if (instance.prefs.contains("DEVICE_ID_2")) {
            instance.prefs.edit().remove("DEVICE_ID_2").apply();
        }
        return instance.prefs.getString("DEVICE_ID_3", null);
    }

    String getDeviceName() {
        String name = prefs.getString("device_name_new", null);
        // Falls back to the device model when no name or an empty one is stored.
        if (name == null || name.length() == 0) {
            name = Build.MODEL;
        }
        // Writes the result back trimmed, so every read persists a name, while the returned value
        // is the untrimmed one.
        setDeviceName(name);
        return name;
    }

    String getLabsDeviceId() {
        return instance.prefs.getString("PREF_LABS_DEVICE_ID", null);
    }

    boolean hasThirdPartyLicense() {
        return prefs.getBoolean("THIRD_PARTY_LICENSE_STATUS", false);
    }

    boolean hasPasswordSet() {
        return getPasswordHash().length() > 0;
    }

    void setPassword(String password) {
        SharedPreferences.Editor e = null;

        // A non-null password stores its hash and length together; null removes both keys.
        if (password != null) {
            String hash = HashUtils.hash(password);
            e = prefs.edit().putString("PREF_PASSWORD_MD5", hash).putInt("PREF_PASSWORD_LEN", password.length());
        } else {
            e = prefs.edit().remove("PREF_PASSWORD_MD5").remove("PREF_PASSWORD_LEN");
        }

        e.apply();
    }

    void setPasswordSynced(boolean passwordSynced) {
        prefs.edit().putBoolean("PREF_PASSWORD_SYNC_1", passwordSynced).apply();
    }

    void setDeviceId(String deviceId) {
        instance.prefs.edit().putString("DEVICE_ID_3", deviceId).apply();
    }

    void setDeviceName(String name) {
        // Null removes the key; otherwise the name is stored trimmed.
        SharedPreferences.Editor e = (name == null ? prefs.edit().remove("device_name_new") : prefs.edit().putString("device_name_new", name.trim()));
        e.apply();
    }

    void setLabsDeviceId(String deviceId) {
        instance.prefs.edit().putString("PREF_LABS_DEVICE_ID", deviceId).apply();
    }

    void setThirdPartyLicenseStatus(boolean licensed) {
        prefs.edit().putBoolean("THIRD_PARTY_LICENSE_STATUS", licensed).apply();
    }
}
