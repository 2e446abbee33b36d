package app.storage;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lantavia.epaassdk.core.EvroVioProvider;

import crash.CrashReporter;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class BdUtils {

    public static final boolean DEBUG = isDebugBuild();
    protected static boolean debugEnabled = DEBUG;

    private static String tag = "";

    public static void logException(CrashReporter crashReporter, Throwable throwable) {
        if (crashReporter == null) {
            if (NetworkUtils.getCrashReporter() == null) {
                return;
            }
             crashReporter = NetworkUtils.getCrashReporter();
        }
        crashReporter.reportException(throwable);
    }

    public static void logThrowable(Throwable throwable) {
        if (NetworkUtils.getCrashReporter() != null) {
            NetworkUtils.getCrashReporter().reportException(throwable);
        }
    }

    public static void setDebugEnabled(boolean en) {
        debugEnabled = en;
    }

    private static boolean isDebugBuild() {
        return false;
    }

    private static void printLog(int priority, String tag, String line) {
        Log.println(priority, tag, line);
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        } else {
            return Settings.Secure.getString(context.getContentResolver(), "android_id");
        }
    }

    public static String getDeviceId(Context context, Boolean isLabs) {
        if (context == null) {
            return null;
        } else {
            PreferenceStore prefs = PreferenceStore.initialize(context);
            String deviceId = prefs.getDeviceId();
            String labsDeviceId = prefs.getLabsDeviceId();
            if (isLabs) {
                if (!TextUtils.isEmpty(labsDeviceId) && !labsDeviceId.equalsIgnoreCase("") && !labsDeviceId.equalsIgnoreCase("")) {
                    return labsDeviceId;
                }

                if (!TextUtils.isEmpty(deviceId) && !deviceId.equalsIgnoreCase("") && !deviceId.equalsIgnoreCase("")) {
                    return deviceId;
                }
            } else {
                if (!TextUtils.isEmpty(deviceId) && !deviceId.equalsIgnoreCase("") && !deviceId.equalsIgnoreCase("")) {
                    return deviceId;
                }
            }

            labsDeviceId = generateUuid();
            prefs.setLabsDeviceId(labsDeviceId);
            if (!isLabs) {
                deviceId = generateUuid();
                prefs.setDeviceId(deviceId);
            }

            return !isLabs ? deviceId : labsDeviceId;
        }
    }

    public static String getDeviceIdLowerCase(Context context, Boolean isLabs) {
        String id = getDeviceId(context, isLabs);
        return id == null ? "" : id.toLowerCase(Locale.ENGLISH);
    }

    public static String getMacAddress(Context context) {
        String mac = null;
        if (context == null) {
            return null;
        } else {
            WifiManager wifiMan = (WifiManager)context.getApplicationContext().getSystemService("wifi");
            if (wifiMan != null) {
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                if (wifiInfo != null) {
                    mac = wifiInfo.getMacAddress();
                    logInfo(tag, "mac V1: " + mac);
                }
            }

            if (mac == null || isInvalidMac(mac)) {
                mac = getMacAddressFromInterface();
                logInfo(tag, "mac V2: " + mac);
            }

            return mac;
        }
    }

    private static String getMacAddressFromInterface() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }

                    StringBuilder res1 = new StringBuilder();

                    for (byte b : macBytes) {
                        res1.append(String.format("", b));
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }

                    return res1.toString();
                }
            }
        } catch (Exception e) {
            logError(tag, "Method getDeviceMacAddressV2 threw exception: " + e.toString());
        }

        return null;
    }

    public static String getDeviceType(Context context) {
        return isTablet(context) ? "tablet" : "phone";
    }

    public static String getImei(Context context) {
        if (Build.VERSION.SDK_INT > 28) {
            return null;
        } else {
            TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
            if (tm == null) {
                return null;
            } else if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == -1) {
                PermissionBroadcaster.broadcastPermissionStatus(context, "android.permission.READ_PHONE_STATE", false, null);
                return null;
            } else {
                PermissionBroadcaster.broadcastPermissionStatus(context, "android.permission.READ_PHONE_STATE", true, null);
                String deviceId = tm.getDeviceId();
                return deviceId != null && !deviceId.startsWith("") ? deviceId : null;
            }
        }
    }

    public static String getInstallerPackageName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        String installerPackageName = "";
        if (Build.VERSION.SDK_INT < 30) {
            if (pm == null) {
                return null;
            } else {
                try {
                    installerPackageName = pm.getInstallerPackageName(packageName);
                } catch (Exception e) {
                    return null;
                }

                return installerPackageName;
            }
        } else {
            try {
                InstallSourceInfo installSource = pm.getInstallSourceInfo(packageName);
                if (installSource.getOriginatingPackageName() != null) {
                    return installSource.getOriginatingPackageName();
                } else if (installSource.getInitiatingPackageName() != null) {
                    return installSource.getInitiatingPackageName();
                } else {
                    installerPackageName = installSource.getInstallingPackageName();
                    return installerPackageName == null ? "UNKNOWN" : installerPackageName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                logInfo(tag, "Failed getting InstallSourceInfo for packageName: " + packageName);
                return null;
            }
        }
    }

    public static String getLocale(boolean useUnderscore) {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (language.length() == 0 && country.length() == 0) {
            return null;
        }
        if (language.length() == 0) {
            language = country.toLowerCase(Locale.ENGLISH);
        }
        // Without a country, the upper-cased language serves as region
        String region = country.length() == 0 ? language.toUpperCase(Locale.ENGLISH) : country;
        return language + (useUnderscore ? "_" : "-") + region;
    }

    public static String getLocaleOrDefault(boolean alternative) {
        String locale = getLocale(false);
        return TextUtils.isEmpty(locale) ? (alternative ? "" : "") : locale;
    }

    private static boolean isInvalidMac(String macAddrString) {
        return macAddrString.equals("") || macAddrString.equals("");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
        if (cm == null) {
            return false;
        } else {
            NetworkInfo ani = cm.getActiveNetworkInfo();
            return ani != null && ani.isConnectedOrConnecting();
        }
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(ScanPreferences.isTablet);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void logInfo(String tag, String text) {
        if (debugEnabled) {
            if (tag == null) {
                tag = "AppLog";
            }

            logChunked(3, tag, text);
        }

    }

    public static void logError(String tag, String text) {
        if (debugEnabled) {
            if (tag == null) {
                tag = "AppLog";
            }

            logChunked(6, tag, text);
        }

    }

    public static void logWarning(String tag, String text) {
        if (debugEnabled) {
            if (tag == null) {
                tag = "AppLog";
            }

            logChunked(4, tag, text);
        }

    }

    public static void sendCrashUpload(CrashReporter crashReporter, String string) {
        logInfo("crash-upload-temp", string);
        if (crashReporter == null) {
            if (NetworkUtils.getCrashReporter() == null) {
                return;
            }
            crashReporter = NetworkUtils.getCrashReporter();
        }
        crashReporter.reportMessage(string);
    }

    public static void reportCrashUpload(String str) {
        logInfo("crash-upload-temp", str);
        if (NetworkUtils.getCrashReporter() != null) {
            NetworkUtils.getCrashReporter().reportMessage(str);
        }
    }

    private static void logChunked(int priority, String tag, String text) {
        int max_len = 2000;

        for(int a = 0; a < text.length(); a += max_len) {
            printLog(priority, tag, text.substring(a, Math.min(text.length(), a + max_len)));
        }
    }

    public static void logAtLevel(int level, String tag, String text) {
        if (DEBUG || debugEnabled) {
            if (tag == null) {
                tag = "AppLog";
            }

            logChunked(level, tag, text);
        }

    }

    private static String generateUuid() {
        return HashUtils.digest("", UUID.randomUUID().toString(), false);
    }

    public static int getVersionCode(Context context) {
        int versionCode = -1;
        if (context == null) {
            return -1;
        } else {
            try {
                PackageManager pManager = context.getPackageManager();
                if (pManager == null) {
                    return -1;
                } else {
                    PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
                    if (pInfo == null) {
                        return -1;
                    } else {
                        versionCode = pInfo.versionCode;
                        return versionCode;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return versionCode;
            }
        }
    }

    public static String getVersionName(Context context) {
        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                logError("BDUtils", "getAppVersionName(..) " + e.getMessage());
            }
        }

        return "UNKNOWN";
    }

    public static String getRunningAppVersionName(Context context) {
        return getVersionName(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isLowRamDevice(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    public static String getDefaultDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static void report(Context context, String message) {
        reportCrashUpload(message);
    }

    public static String getAppId(Bundle intentExtras) {
        String jsonString = intentExtras.getString("app_fields");
        if (jsonString == null) {
            return null;
        } else {
            try {
                JSONObject obj = new JSONObject(jsonString);
                JSONObject connectObj = obj.getJSONObject("connect_target");
                return connectObj.optString("app_id", (String)null);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class PermissionBroadcaster {
        public PermissionBroadcaster() {
        }

        public static void broadcastPermissionStatus(Context context, String permissionName, boolean permissionStatus, String extraInfo) {
            if (context != null) {
                if (BdUtils.DEBUG) {
                    int startFrame = 0;
                    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

                    // Skip runtime and helper frames to find the calling location
                    while(startFrame < stackTrace.length && isInternalFrame(stackTrace[startFrame])) {
                        ++startFrame;
                    }

                    StackTraceElement frame = stackTrace[startFrame];
                    String caller = null;
                    if (frame != null) {
                        caller = frame.toString();
                    }

                    if (caller == null) {
                        caller = "<unknown>";
                    }

                    Intent intent = new Intent("com.lantavia.PERM_BROADCAST");
                    intent.putExtra("PERM_NAME", permissionName);
                    intent.putExtra("PERM_STATUS", permissionStatus);
                    intent.putExtra("CALL_LOCATION", caller);
                    if (extraInfo != null) {
                        intent.putExtra("EXTRA_INFO", extraInfo);
                    }

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    BdUtils.logInfo("BMS_PERMISSIONS", "Permission status in " + caller + " : " + permissionName + " = " + permissionStatus);
                }
            }
        }

        private static boolean isInternalFrame(StackTraceElement frame) {
            String cls = frame.getClassName();
            String method = frame.getMethodName();
            return cls.startsWith("java.lang") || cls.startsWith("com.bd.android.shared.BDUtils$Permissions") || cls.startsWith("dalvik.system") || cls.contains("GeoLocationManager") && method.contains("getLocation");
        }
    }

    // ── App lock helpers ─────────────────────────────────────────────────────
    // The device state the app lock reads (the SDK's context from EvroVioProvider where none is
    // passed).

    /** True when the device has a screen lock (PIN, pattern, password or SIM lock). */
    public static boolean isDeviceSecure() {
        Context context = EvroVioProvider.INSTANCE.getContext();
        if (context == null) return false;
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    /**
     * An app lock is shown only while the device's own lock screen is not: apps cannot be reached
     * behind the keyguard, and the lock comes once the device is unlocked.
     */
    public static boolean isLockAllowed() {
        Context context = EvroVioProvider.INSTANCE.getContext();
        if (context == null) return true;
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km == null || !km.isKeyguardLocked();
    }

    /** Smart unlock (trusted Wi-Fi) needs Wi-Fi turned on. */
    public static boolean isSmartUnlockAvailable(Context context) {
        if (context == null) return false;
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiMan != null && wifiMan.isWifiEnabled();
    }

    /**
     * Releases the receivers the shared helpers registered for the SDK. They register none in this
     * program (each app-lock receiver unregisters itself), so nothing is left to release.
     */
    public static void unregisterReceivers(Context context) {
    }
}
