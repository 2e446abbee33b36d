package app.lambada;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTimeUtils;

import core.AppContext;

/**
 * Device facts and small stored state the behaviour monitoring reads: own and system packages,
 * APK paths, memory and SIM state, a device identifier, the boot count and the last boot time, and
 * the set of whitelisted (tracked) packages. State is kept in the shared preferences
 * "lambada_device_monitor" of the shared AppContext.
 */
public class DeviceMonitor {
    private static final String PREFS = "lambada_device_monitor";
    private static final String KEY_BOOT_COUNT = "boot_count";
    private static final String KEY_BOOT_TIME = "boot_time";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_WHITELIST = "whitelist";

    private static DeviceMonitor instance;

    private final Object lock = new Object();

    public static synchronized DeviceMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceMonitor();
        }
        return instance;
    }

    private Context context() {
        return AppContext.getInstance();
    }

    private SharedPreferences prefs() {
        Context context = context();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isOwnPackage(String packageName) {
        Context context = context();
        return context != null && packageName != null && packageName.equals(context.getPackageName());
    }

    public boolean isSystemPackage(String packageName) {
        Context context = context();
        if (context == null || packageName == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * APK path of an installed package, null when it is not installed.
     */
    public String getApkPath(String packageName) {
        Context context = context();
        if (context == null || packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isLowMemory() {
        Context context = context();
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.lowMemory;
    }

    public boolean hasSim() {
        Context context = context();
        if (context == null) {
            return false;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * The Android id, or a random id made once and kept when there is none.
     */
    public String getDeviceIdentifier() {
        Context context = context();
        if (context == null) {
            return null;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        synchronized (lock) {
            SharedPreferences prefs = prefs();
            String id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            }
            return id;
        }
    }

    public long getBootCount() {
        SharedPreferences prefs = prefs();
        return prefs == null ? 0 : prefs.getLong(KEY_BOOT_COUNT, 0);
    }

    public void saveBootCount(long bootCount) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putLong(KEY_BOOT_COUNT, bootCount).apply();
        }
    }

    /**
     * Stores the current time as the last boot time (yyyy-MM-dd HH:mm:ss, local time).
     */
    public void saveBootTime() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date(DateTimeUtils.currentTimeMillis()));
            prefs.edit().putString(KEY_BOOT_TIME, date).apply();
        }
    }

    /**
     * The stored boot time, removed from the store; null when none was stored since the last call.
     */
    public String consumeBootTime() {
        synchronized (lock) {
            SharedPreferences prefs = prefs();
            if (prefs == null) {
                return null;
            }
            String date = prefs.getString(KEY_BOOT_TIME, null);
            if (date != null) {
                prefs.edit().remove(KEY_BOOT_TIME).apply();
            }
            return date;
        }
    }

    public boolean contains(String packageName) {
        synchronized (lock) {
            SharedPreferences prefs = prefs();
            return prefs != null && prefs.getStringSet(KEY_WHITELIST, new HashSet<>()).contains(packageName);
        }
    }

    public void add(String packageName) {
        synchronized (lock) {
            SharedPreferences prefs = prefs();
            if (prefs == null || packageName == null) {
                return;
            }
            Set<String> set = new HashSet<>(prefs.getStringSet(KEY_WHITELIST, new HashSet<>()));
            if (set.add(packageName)) {
                prefs.edit().putStringSet(KEY_WHITELIST, set).apply();
            }
        }
    }

    public void remove(String packageName) {
        synchronized (lock) {
            SharedPreferences prefs = prefs();
            if (prefs == null) {
                return;
            }
            Set<String> set = new HashSet<>(prefs.getStringSet(KEY_WHITELIST, new HashSet<>()));
            if (set.remove(packageName)) {
                prefs.edit().putStringSet(KEY_WHITELIST, set).apply();
            }
        }
    }

    /** The package of the keyboard in use (Settings.Secure.DEFAULT_INPUT_METHOD), or "" when none is known. */
    public String getDefaultInputMethod() {
        Context context = context();
        String id = context == null ? null
                : android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
        if (id == null) {
            return "";
        }
        int slash = id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : id;
    }

    /** Whether the package is one of the other enabled keyboards (Settings.Secure.ENABLED_INPUT_METHODS). */
    public boolean isInSecondList(String packageName) {
        Context context = context();
        String ids = context == null ? null
                : android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ENABLED_INPUT_METHODS);
        if (ids == null || packageName == null) {
            return false;
        }
        for (String id : ids.split(":")) {
            if (id.startsWith(packageName + "/")) {
                return true;
            }
        }
        return false;
    }

    /** Messengers whose notifications name the sender by phone number. */
    public boolean isAllowedMessenger(String packageName) {
        return packageName != null && (packageName.equals("com.whatsapp") || packageName.equals("com.whatsapp.w4b")
                || packageName.equals("org.telegram.messenger") || packageName.equals("com.viber.voip")
                || packageName.equals("com.google.android.apps.messaging"));
    }

    /** Whether the text is a phone number (digits, with an optional leading + and separators). */
    public boolean isPhoneNumber(String text) {
        if (text == null) {
            return false;
        }
        String stripped = text.replaceAll("[\\s().-]", "");
        return stripped.matches("\\+?[0-9]{5,15}");
    }

    public String[] setToArray(Set<String> values) {
        return values == null ? new String[0] : values.toArray(new String[0]);
    }

    public boolean isPackageInstalled(String packageName) {
        Context context = context();
        return context != null && packageName != null && app.storage.BdUtils.isPackageInstalled(context, packageName);
    }

    /**
     * Hash of a file's bytes (HashUtils); a missing file throws.
     */
    public String computeFileMd5(String path) throws java.io.FileNotFoundException {
        if (path == null || !new java.io.File(path).isFile()) {
            throw new java.io.FileNotFoundException(path);
        }
        return app.storage.HashUtils.hashFile(path);
    }

    /**
     * Same keys with equal values, compared through their text form.
     */
    public boolean jsonEquals(org.json.JSONObject one, org.json.JSONObject two) {
        if (one == null || two == null) {
            return one == two;
        }
        if (one.length() != two.length()) {
            return false;
        }
        java.util.Iterator<String> keys = one.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!two.has(key) || !String.valueOf(one.opt(key)).equals(String.valueOf(two.opt(key)))) {
                return false;
            }
        }
        return true;
    }
}
