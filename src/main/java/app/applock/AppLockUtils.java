/*
 * Static helpers for the app-lock code: usage-access checks, the permanent foreground
 * notification, the LicenseManager client, and handing off unlock events and overlay state. The
 * class holds no state; it reads settings through the AppLockSettings singleton.
 */
package app.applock;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import app.storage.BdUtils;
import app.storage.HashUtils;
import app.storage.LicenseManager;
import app.events.EventBridge;
import notification.NotificationHelper;

import com.lantavia.applock.sdk.ui.LockOverlay;
import com.lantavia.epaassdk.applock.APP_LOCK;
import com.lantavia.epaassdk.applock.UnlockType;
import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.core.PhotoDetails;

import org.joda.time.DateTimeUtils;

import java.util.Calendar;

public class AppLockUtils {

    /**
     * Reports whether the usage access settings screen exists, cached in preferences;
     * hasUsageStatsPermission checks the actual grant.
     */
    static boolean isUsageStatsAllowed() {
        return AppLockSettings.getInstance().canUseUsageStats();
    }

    public static NotificationCompat.Builder buildForegroundNotification(Context context) {
        int color = context.getResources().getBoolean(BoolRes.boolA) ? ColorRes.colorB : 0;

        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName()); // get Main Intent
        intent.putExtra("source", "permanent_foreground_notification");
        // The request code is the hash of the same source string, so every call targets one
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, HashUtils.javaStringHash("permanent_foreground_notification"), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = NotificationHelper.createForegroundNotification(context, color);
        builder.setContentIntent(contentIntent);
        return builder;
    }

    static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        // Only MODE_ALLOWED counts; MODE_DEFAULT and MODE_IGNORED both give false.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static LicenseManager getNimbusClient() {
        // Reuses an existing client and initializes one only when none exists, using the
        // provider's context and client id.
        LicenseManager nimbus = LicenseManager.getInstance();
        if (nimbus == null) {
            nimbus = LicenseManager.init(EvroVioProvider.INSTANCE.getContext(), EvroVioProvider.INSTANCE.getNimbusClientId(), true, 0, null);
        }

        return nimbus;
    }

    public static boolean isAppLockDisabled() {
        // Always false, so callers never treat the feature as disabled.
        return false;
    }

    /**
     * Sends event to the {@link EventBridge}.
     * Happens after an app is unlocked.
     *
     * @param packageName        name of the unlocked app
     * @param isSmartUnlock      whether or not this was a smart unlock
     * @param unlockFingerDetail photo details attached to the unlock
     * @param unlockType         the type of the unlock method used
     */
    public static void postUnlockEvent(String packageName, boolean isSmartUnlock, PhotoDetails unlockFingerDetail, UnlockType unlockType) {
        // A null package name dispatches nothing.
        if (packageName == null) {
            return;
        }

        EventBridge.INSTANCE.dispatchEvent(new APP_LOCK.EVT_APP_UNLOCK(packageName, isSmartUnlock, unlockFingerDetail, unlockType));
    }

    public static void setDialogShowing(boolean showing, String source) {
        BdUtils.logInfo("AppLock-Utils", "setting 'isShowing' -> " + showing + ". Set was made in -> " + source);
        // The source argument only goes into the log line.
        LockOverlay.dismissedGlobally = showing;
    }

    public static boolean shouldRequireNightUnlock(Context context) {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        AppLockSettings prefs = AppLockSettings.getInstance();
        // True from 20:00 to 23:59 local time when smart unlock is available, smart Wi-Fi is on
        // and no dialog time is stored for today. Example: at 21:00 with yesterday's time stored
        // it is true; once today's time is stored it stays false until midnight.
        return BdUtils.isSmartUnlockAvailable(context) && prefs.isSmartWifiEnabled() && currentHour >= 20
                && !prefs.isSameDay(prefs.getSmartUnlockDialogTime(), DateTimeUtils.currentTimeMillis());
    }
}
