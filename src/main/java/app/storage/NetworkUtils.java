/*
 * Collects static Android helpers: package queries (labels, launchable installed apps, system
 * flag, enabled state), launching the home screen, connectivity checks, toasts, debug file
 * logging, and app password handling backed by PreferenceStore. The password path shares state.
 * setAppPassword stores the password, marks it unsynced and bumps a generation counter under
 * passwordLock. sendAppPasswordSync, usually run on a background thread through
 * sendAppPasswordAsync, sends the password to the cloud and marks it synced only if no newer
 * password was set in the meantime. Failed sends are rescheduled through CloudMessenger, and
 * clearAppPin cancels that scheduled job.
 */
package app.storage;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import crash.CrashReporter;
import toast.CustomToast;

public final class NetworkUtils {
    private static final String TAG = "r";

    private static final String[] HOSTS = {
            "cloud.example",
            "cloud.example",
            "hq.cloud.example",
            "hq.cloud.example"};
    private static CrashReporter crashReporter = new CrashReporter() {
        @Override
        public void log(String message) {
        }

        @Override
        public void report(Throwable throwable) {

        }
    };

    private static boolean ready = false;

    /**
     * Guards passwordGeneration and the paired writes of the password and its sync flag.
     */
    private static final Object passwordLock = new Object();
    /**
     * Incremented by each setAppPassword call; a send compares its snapshot against it to detect a
     * newer password.
     */
    private static int passwordGeneration = 0;

    /**
     * Null or empty input is rejected before the Android email pattern is applied.
     */
    public static boolean isEmailValid(String emailStr) {
        return !TextUtils.isEmpty(emailStr) && Patterns.EMAIL_ADDRESS.matcher(emailStr).matches();
    }

    /**
     * Falls back to the package name when the package is not installed, so only a null package
     * name yields null.
     */
    public static String getAppLabel(Context ctx, String packagename) {
        CharSequence name = packagename;
        if (packagename == null) {
            return null;
        }
        PackageManager packageManager = ctx.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (applicationInfo != null) {
            name = packageManager.getApplicationLabel(applicationInfo);
        }
        // The label may be any CharSequence, so it is converted to a plain String.
        return name.toString();
    }

    public static CrashReporter getCrashReporter() {
        return crashReporter;
    }

    /**
     * Synchronized on the class, like setDeviceName, so reads and writes of the device name do not
     * interleave.
     */
    public static synchronized String getDeviceName() {
        return PreferenceStore.getInstance().getDeviceName();
    }

    public static boolean isReady() {
        return !ready || PreferenceStore.isEulaAccepted();
    }

    /**
     * Only apps with a launch intent are kept. onlySystemApps takes precedence over
     * exceptSystemApps: with both true only system apps are returned, and with both false every
     * launchable app is returned. A package that disappears during the loop is logged and skipped.
     */
    public static List<ApplicationInfo> getInstalledApps(Context ctx, boolean onlySystemApps, boolean exceptSystemApps) throws RemoteException {
        PackageManager packageManager = ctx.getPackageManager();
        List linkedList = new LinkedList();
        if (packageManager == null) {
            return linkedList;
        }
        for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
            try {
                if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) == null) {
                    continue;
                } else {
                    boolean systemApp;
                    // Bit 0 of the flags is ApplicationInfo.FLAG_SYSTEM.
                    if ((packageManager.getPackageInfo(applicationInfo.packageName, 0).applicationInfo.flags & 1) == 1) {
                        systemApp = true;
                    } else {
                        systemApp = false;
                    }
                    if (onlySystemApps) {
                        if (!systemApp) {
                            continue;
                        }
                    } else if (exceptSystemApps && systemApp) {
                        continue;
                    }
                    linkedList.add(applicationInfo);
                }
            } catch (PackageManager.NameNotFoundException e) {
                BdUtils.logError(TAG, "getInstalledApps(..) " + e.getMessage());
            }
        }
        return linkedList;
    }

    /**
     * Returns the first non-loopback address, IPv4 or IPv6, of the first interface that has one,
     * or null when there is none or enumeration fails.
     */
    static String getLocalIpAddress() {
        String str = null;
        try {
            Enumeration en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                String ipAddress;
                NetworkInterface intf = (NetworkInterface) en.nextElement();

                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ipAddress = inetAddress.getHostAddress();
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            BdUtils.logError(null, "SharedLib - BdUtils - getLocalIpAddress: " + ex.toString());
        }
        return str;
    }

    public static int getPasswordLength() {
        return PreferenceStore.getInstance().getPasswordLength();
    }

    public static boolean isPasswordSynced() {
        return PreferenceStore.getInstance().isPasswordSynced();
    }

    /**
     * Returns -1 for a null context. Otherwise it initializes PreferenceStore when no instance
     * exists yet, so the call also works before other setup.
     */
    public static int getAppVersionCode(Context context) {
        if (context == null) {
            return -1;
        }
        PreferenceStore appSettings = PreferenceStore.getInstance();
        if (appSettings == null) {
            appSettings = PreferenceStore.initialize(context);
        }
        return appSettings.getAppVersionCode();
    }

    /**
     * Starts the default home activity, or else the first home activity that can be started.
     */
    public static void goHome(Context context) {
        PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final ComponentName componentName;
        final ResolveInfo appInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (appInfo != null && appInfo.activityInfo != null)
            componentName = new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name);
        else
            componentName = null;
        List infoList = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // When the default home is also among the queried home activities, the plain home intent
        // is started. If that start fails, the loop breaks and the fallback below tries each
        // listed home activity in order.
        if (componentName != null) {
            for (ResolveInfo info : (List<ResolveInfo>) infoList) {
                ComponentName componentname = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                if (componentName.compareTo(componentname) == 0) {
                    try {
                        context.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException e) {
                        BdUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                    break;
                }
            }
        }
        for (ResolveInfo info : (List<ResolveInfo>) infoList) {
            ComponentName componentname = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            // Each fallback names its component explicitly, and the first one that starts ends the
            // method; if every start fails, nothing is shown.
            Intent intent1 = new Intent().setComponent(componentname).setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent1);
                return;
            } catch (ActivityNotFoundException e) {
                BdUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * An unknown package counts as disabled.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasPasswordSet() {
        return PreferenceStore.getInstance().hasPasswordSet();
    }

    public static boolean isNetworkAvailable(Context context) {
        return BdUtils.isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Only the active network's type is checked; having no active network gives false.
        boolean connected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        return connected;
    }

    public static boolean isSystemApp(Context context, String packagename) {
        boolean systemApp = false;
        if (context == null) {
            return false;
        }
        String appPackageName = packagename;
        // A null or empty name checks this app's own package instead.
        if (appPackageName == null || appPackageName.length() <= 0) {
            appPackageName = context.getPackageName();
        }
        try {
            // This is the same FLAG_SYSTEM bit as in getInstalledApps; an unknown package is
            // logged and reported as not a system app.
            if ((context.getPackageManager().getApplicationInfo(appPackageName, 0).flags & 1) != 0) {
                systemApp = true;
            }
            return systemApp;
        } catch (PackageManager.NameNotFoundException e) {
            BdUtils.logError(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    private static void sendAppPasswordNow(Context context, String newPin, String eventId, JSONObject payload) {
        sendAppPasswordSync(context, newPin, eventId, payload);
    }

    /**
     * Appends the text to a log file on external storage while debug logging is enabled,
     * within one hour of the stored logging start time.
     */
    static synchronized void logToFile(String str) {
        Writer file=null;
        // A zero timestamp marks the first log of a session. It records now as the start, and
        // below it opens the file without append, so the old log is replaced.
        boolean newLog = PreferenceStore.getStartLoggingTimestamp() == 0;
        if (newLog) {
            PreferenceStore.setStartLoggingTimestamp(DateTimeUtils.currentTimeMillis());
        }
        // Logging stops once more than 3600000 ms, one hour, has passed since the start; for
        // example, a call 61 minutes after the first writes nothing.
        if (!BdUtils.isDebugEnabled()
                || DateTimeUtils.currentTimeMillis() - PreferenceStore.getStartLoggingTimestamp() > 3600000) {
            return;
        }

        String state = Environment.getExternalStorageState();
        boolean storageAvailable;
        boolean storageWritable;
        if ("mounted".equals(state)) {
            storageAvailable = true;
            storageWritable = true;
        } else if ("mounted_ro".equals(state)) {
            storageAvailable = true;
            storageWritable = false;
        } else {
            storageAvailable = false;
            storageWritable = false;
        }

        // Read-only or absent external storage returns without writing.
        if (!storageAvailable || !storageWritable) {
            return;
        }
        try {

            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // Each message is followed by a blank line, a separator row and another blank line,
            // and the writer is closed in finally even if a write fails.
            file = new FileWriter(new File(externalStorageDirectory.getAbsolutePath(), "apphttp.txt"), !newLog);
            file.write(str);
            file.write("\n\n");
            file.write("*******************************************************");
            file.write("\n\n");

        } catch (IOException e) {
            BdUtils.logError(TAG, "SharedLib - BdUtils - LogToFile: " + Log.getStackTraceString(e));
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e2) {
                BdUtils.logError(TAG, "IOException: " + Log.getStackTraceString(e2));
            }
        }
    }

    /**
     * A null context or message shows nothing. With customDesign the inflated layout is used and
     * the duration is set only when it is long, leaving CustomToast's default otherwise.
     */
    public static void showToast(Context context, String msg, boolean longDuration, boolean customDesign) {
        if (context != null) {
            if (msg != null) {
                CustomToast customToast;

                if (customDesign) {
                    View inflate = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
                    ((ImageView) inflate.findViewById(R.id.custom_toast_layout_img)).setImageResource(R.drawable.toast_logo);
                    ((TextView) inflate.findViewById(R.id.custom_toast_layout_text)).setText(msg);
                    customToast = new CustomToast(context);
                    customToast.setView(inflate);
                    if (longDuration) {
                        customToast.setDuration(Toast.LENGTH_LONG);
                    }
                } else {
                    customToast = CustomToast.makeText(context, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                }

                customToast.show();
            }
        }
    }

    public static void logDebugToast(Context context, String msg) {
        // Runs only when debug is enabled; the message is prefixed with "DEBUG: " and shown as a
        // long plain toast.
        if (BdUtils.debugEnabled) {
            if (msg == null) {
                return;
            }
            showToast(context, "DEBUG: " + msg, true, false);
        }
    }

    public static boolean checkAppPassword(String password) {
        return PreferenceStore.getInstance().checkPassword(password);
    }

    /**
     * Clearing stores a null password, which marks it unsynced, and cancels any rescheduled PIN
     * update job so that a pending resend is dropped.
     */
    public static void clearAppPin(Context context) {
        setAppPassword(null);
        CloudMessenger.cancelJob(context, "com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE");
    }

    private static int sendAppPasswordSync(Context context, String newPin, String eventId, JSONObject payload) {
        final int generation;
        synchronized (passwordLock) {
            // The generation is read before sending, so a password set during the request can be
            // detected afterwards.
            generation = passwordGeneration;
        }
        // If the password is already synced, 200 is returned at once, as if the send had
        // succeeded.
        if (PreferenceStore.getInstance().isPasswordSynced())
            return 200;
        BdUtils.logInfo(TAG, " begin sendAppPassword ...");
        try {
            PreferenceStore appSettings = PreferenceStore.getInstance();
            if (appSettings == null) {
                // -4400 is returned both for a missing settings store and for a JSON failure.
                return -4400;
            }
            JSONObject initSettingObj = new JSONObject();
            initSettingObj.put("setting_name", "antitheft.android.apppin");
            initSettingObj.put("setting_value", newPin);

            BdUtils.logInfo(TAG, "sendC2DM : " + initSettingObj.optString("setting_name"));

            int result = CloudMessenger.sendCloudMessage("connect/settings", "set_one", initSettingObj, payload);
            // Any code other than 200 schedules a retry with the same setting and eventId and is
            // returned; the synced flag stays false.
            if (result != 200) {
                CloudMessenger.scheduleCloudMessage(context, "com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE",
                        "connect/settings", "set_one", eventId, initSettingObj);
            } else {
                synchronized (passwordLock) {
                    // If setAppPassword ran in the meantime, the generation differs and the flag
                    // stays false, so the newer password is still sent later; for example, a
                    // snapshot of 3 against a current value of 4 skips the update.
                    if (generation == passwordGeneration) {
                        appSettings.setPasswordSynced(true);
                    }
                }
            }
            BdUtils.logInfo(TAG, "... end sendAppPassword");
            return result;
        } catch (JSONException ex) {
            BdUtils.logError(TAG, "ATSDK - AntitheftManager - setAppPIN: " + ex.toString());
            return -4400;
        }
    }

    public static void sendAppPasswordAsync(Context context, String newPin, String eventId, JSONObject payload) {
        // Each call runs the send on a new thread, and the returned status is discarded.
        new Thread(() -> sendAppPasswordNow(context, newPin, eventId, payload)).start();
    }

    /**
     * Holding passwordLock makes the generation bump and both writes one step, as seen by a send
     * checking whether to mark the password synced.
     */
    public static void setAppPassword(String password) {
        synchronized (passwordLock) {
            passwordGeneration++;
            PreferenceStore.getInstance().setPassword(password);
            PreferenceStore.getInstance().setPasswordSynced(false);
        }
    }

    public static synchronized void setDeviceName(String deviceName) {
        PreferenceStore.getInstance().setDeviceName(deviceName);
    }


}
