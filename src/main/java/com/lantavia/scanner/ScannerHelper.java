/*
 * Keeps the scanner choice and a scan counter in the private preferences file scanner_to_use.xml,
 * and talks to the cloud with two kinds of packed JSON requests. queryScannerToUseSync sends
 * device and build details, then stores the scanner number from field f under key_scanner.
 * reportFallbackSync sends a crash description built by throwableToJson. The counter methods do
 * their read-modify-write under one static lock, so updates from different threads in this process
 * are not lost; the scanner-type accessors do not take that lock.
 */
package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.cloud.CloudQueryClient;
import app.cloud.CloudResponse;
import app.cloud.RequestPacker;
import crash.CrashReporter;
import app.storage.BdUtils;

import com.lantavia.antimalware.falx.BDAVSDK;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    This class manages the use of the existing scanner or the new Falx one.
    The switching is done according to the value received from cloud telling whether
    the legacy scanner or the Falx one should be used.
    It also keeps a scan counter and reports scanner fallbacks to cloud.
*/
public class ScannerHelper {
    private static final String TAG = "i";
    /**
     * Guards key_scan_counter and key_bdcore_version access. It is a per-process lock, so other
     * processes using the same file are not covered.
     */
    private static final Object lock = new Object();

    // Queries cloud for the scanner to use on a background thread
    public static void queryScannerToUseAsync(final Context context, final CrashReporter targetsdkhelper) {
        // Each call starts a new thread, so overlapping calls each send their own query, and
        // whichever stores last sets key_scanner.
        new Thread(() -> queryScannerToUseSync(context, targetsdkhelper)).start();
    }

    /**
     * Build.SUPPORTED_ABIS is ordered from most preferred, and the array keeps that order.
     */
    private static JSONArray getSupportedAbis() {
        JSONArray abis = new JSONArray();
        for (final String abi : Build.SUPPORTED_ABIS) {
            abis.put(abi);
        }
        return abis;
    }

    public static int getScanCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("scanner_to_use.xml", Context.MODE_PRIVATE);
        synchronized (lock) {
            return prefs.getInt("key_scan_counter", 0);
        }
    }

    /**
     * Defaults to 1 when no value has been stored.
     */
    public static int getScannerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("scanner_to_use.xml", Context.MODE_PRIVATE);

        return prefs.getInt("key_scanner", 1);
    }

    /**
     * Encodes a throwable as n (class), m (message), s (stack frames as strings) and c (the cause,
     * encoded the same way). Example: an IOException caused by an EOFException yields an outer
     * object whose c holds the EOFException's n, m and s, with no further c.
     */
    private static JSONObject throwableToJson(Throwable throwable) throws JSONException {
        if (throwable == null) {
            return null;
        }
        JSONObject json = new JSONObject();

        json.put("n", throwable.getClass().getName());
        json.put("m", throwable.getMessage());
        StackTraceElement[] stackTraceElementList = throwable.getStackTrace();
        if (stackTraceElementList != null) {
            JSONArray frames = new JSONArray();
            for (StackTraceElement ste : stackTraceElementList) {
                frames.put(ste.toString());
            }
            json.put("s", frames);
        }

        JSONObject cause = throwableToJson(throwable.getCause());
        if (cause != null) {
            json.put("c", cause);
        }

        return json;
    }

    /**
     * Returns the version stored by incrementScanCounter, or null if none was ever stored.
     */
    private static String getBdcoreVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("scanner_to_use.xml", Context.MODE_PRIVATE);
        synchronized (lock) {
            return prefs.getString("key_bdcore_version", null);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public static void queryScannerToUseSync(Context context, final CrashReporter targetsdkhelper) {
        JSONObject jsonPayload = new JSONObject();

        String deviceId = BdUtils.getDeviceId(context, true);

        try {
            if (deviceId != null) {
                // Lowercasing with Locale.ENGLISH keeps the id the same on devices whose default
                // locale has different case rules, such as Turkish.
                jsonPayload.put("d", deviceId.toLowerCase(Locale.ENGLISH));
            }

            jsonPayload.put("a", getSupportedAbis());
            jsonPayload.put("v", BdUtils.getVersionCode(context));
            jsonPayload.put("p", context.getPackageName());
            BdUtils.logWarning(TAG, "queryScannerToUseSync: getFalxVersion=" + BDAVSDK.getVersion());
            jsonPayload.put("fv", BDAVSDK.getVersion());
            jsonPayload.put("dm", Build.MODEL);
        } catch (JSONException e) {
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            BdUtils.logException(targetsdkhelper, e);
            return;
        }

        BdUtils.logWarning("Nimbus", "queryScannerToUseSync : " + jsonPayload.toString());
        final CloudResponse cloudResponse = CloudQueryClient.queryCloud(context,
                new byte[][]{
                        RequestPacker.packFrameType4097(jsonPayload.toString().getBytes())
                },
                CloudQueryClient.getScannerVersion().getBytes(),
                CloudQueryClient.getUserAgent(context));
        JSONObject response = null;
        // Only the first response part is parsed.
        if (cloudResponse.statusCode == 200) {
            response = CloudResponse.parseJsonMessage(cloudResponse.responseParts[0]);
        } else {
            BdUtils.logException(targetsdkhelper, new RuntimeException("error on cloud query, not taking any decision, error=" + cloudResponse.statusCode));
        }

        if (response != null) {
            // -1 means the reply had no usable f field, so the stored choice is left alone.
            // Otherwise the value is stored and the query time recorded. Example: f = 0 is logged
            // as legacy and stored as 0.
            int scannerType = response.optInt("f", -1);
            if (scannerType != -1) {
                BdUtils.logWarning("INS", "cloud says to use scanner: " + (scannerType == 0 ? "legacy" : "falx"));
                SharedPreferences prefs = context.getSharedPreferences("scanner_to_use.xml", Context.MODE_PRIVATE);
                prefs.edit().putInt("key_scanner", scannerType).apply();
                ScanPreferences.getInstance(context).setLastQueryScannerToUse(org.joda.time.DateTimeUtils.currentTimeMillis());
            }
            // Control data in the reply is passed on even when f is absent.
            BDAVSDK.handleCtrl(context, response, targetsdkhelper);
        } else {
            BdUtils.logWarning("INS", "error on cloud query, not taking any decision.");
        }
    }

    /**
     * Example: a counter at 2 becomes 3. The version string is stored only when non-empty, so a
     * null or empty argument keeps the previously stored version.
     */
    public static void incrementScanCounter(Context context, final String bdcorePatchVersion) {
        SharedPreferences prefs = context.getSharedPreferences("scanner_to_use.xml", Context.MODE_PRIVATE);
        synchronized (lock) {
            final int currentValue = prefs.getInt("key_scan_counter", 0);
            final int newValue = currentValue + 1;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("key_scan_counter", newValue);
            if (bdcorePatchVersion != null && !bdcorePatchVersion.isEmpty()) {
                editor.putString("key_bdcore_version", bdcorePatchVersion);
            }
            editor.apply();
        }

    }

    /**
     * No lower bound: a counter at 0 becomes -1.
     */
    public static void decrementScanCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("scanner_to_use.xml", Context.MODE_PRIVATE);
        synchronized (lock) {
            final int currentValue = prefs.getInt("key_scan_counter", 0);
            final int newValue = currentValue - 1;
            prefs.edit().putInt("key_scan_counter", newValue).apply();
        }
    }

    /**
     * The version comes from the argument, else from the value stored by incrementScanCounter,
     * else the text unknown bdcore version. putOpt leaves m out when miscInfo is null, and ex is
     * added only for a non-null throwable.
     */
    public static void reportFallbackSync(Context context, String bdcoreVersion, Throwable throwable, String miscInfo, CrashReporter targetsdkhelper) {
        BdUtils.logInfo("fallback", "reporting fallback");
        JSONObject jsonPayload = new JSONObject();
        JSONObject jsonException;
        JSONArray supportedAbis;

        try {
            if (bdcoreVersion == null || bdcoreVersion.isEmpty()) {
                bdcoreVersion = getBdcoreVersion(context);
                if (bdcoreVersion == null) {
                    bdcoreVersion = "unknown bdcore version";
                }
            }
            jsonException = throwableToJson(throwable);
            supportedAbis = getSupportedAbis();
            jsonPayload.put("av", context.getApplicationContext().getPackageName() + "_" + BdUtils.getVersionCode(context));
            jsonPayload.putOpt("m", miscInfo);
            jsonPayload.put("t", System.currentTimeMillis());
            jsonPayload.put("v", bdcoreVersion);

            String deviceId = BdUtils.getDeviceId(context, true);
            if (deviceId != null) {
                jsonPayload.put("d", deviceId.toLowerCase(Locale.ENGLISH));
            }

            jsonPayload.put("a", supportedAbis);
            BdUtils.logWarning(TAG, "reportFallbackSync: getFalxVersion=" + BDAVSDK.getVersion());
            jsonPayload.put("fv", BDAVSDK.getVersion());
            jsonPayload.put("dm", Build.MODEL);
            jsonPayload.put("os", Build.VERSION.SDK_INT);

            if (jsonException != null) {
                jsonPayload.put("ex", jsonException);
            }

        } catch (JSONException e) {
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            BdUtils.logException(targetsdkhelper, e);
            return;
        }

        final CloudResponse cloudResponse = CloudQueryClient.queryCloud(
                context,
                new byte[][]{RequestPacker.packFrameType4098(jsonPayload.toString().getBytes())},
                CloudQueryClient.getScannerVersion().getBytes(),
                CloudQueryClient.getUserAgent(context)
        );

        // The parsed reply is not used; only failures are logged and reported.
        if (cloudResponse.statusCode == 200) {
            CloudResponse.parseJsonMessage(cloudResponse.responseParts[0]);
        } else {
            BdUtils.logException(targetsdkhelper, new RuntimeException("reportFallbackSync cloud said ERROR(" + cloudResponse.statusCode + "): " + cloudResponse.message));
            BdUtils.logInfo("fallback", "cloud said ERROR(" + cloudResponse.statusCode + "): " + cloudResponse.message);
        }
    }

    public static void resetScanCounter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("scanner_to_use.xml", Context.MODE_PRIVATE);
        synchronized (lock) {
            prefs.edit().putInt("key_scan_counter", 0).apply();
        }
    }

    /**
     * Writes outside the lock, to the same key that queryScannerToUseSync sets from the cloud
     * reply.
     */
    public static void setScannerType(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences("scanner_to_use.xml", Context.MODE_PRIVATE);
        prefs.edit().putInt("key_scanner", type).apply();
    }
}
