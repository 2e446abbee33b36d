package app.applock;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.storage.BdUtils;
import app.storage.LicenseManager;

import com.lantavia.epaassdk.applock.UnlockType;
import com.lantavia.epaassdk.core.PhotoDetails;

/**
 * Helpers of the app lock's polling runtime (PollingService, AppLockEngine, the lock screen):
 * what the device supports, the foreground notification, and the unlock reports sent to the SDK.
 */
public final class PollingHelper {

    private static final String TAG = "al-polling";
    private static volatile boolean initialized;

    private PollingHelper() {}

    /** Makes sure the licence client the engine asks exists. */
    public static synchronized void initialize() {
        if (!initialized) {
            getLicenseManager();
            initialized = true;
        }
    }

    public static LicenseManager getLicenseManager() {
        return AppLockUtils.getNimbusClient();
    }

    /** Polling the foreground app needs the usage stats API (Android 5.1 and later). */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** Whether the usage access the polling needs is available on this device. */
    public static boolean hasUsageAccess() {
        return isSupported() && AppLockUtils.isUsageStatsAllowed();
    }

    /** Whether the usage access permission has been granted to the app. */
    public static boolean checkStorage(Context context) {
        return AppLockUtils.hasUsageStatsPermission(context);
    }

    public static NotificationCompat.Builder buildNotification(Context context) {
        return AppLockUtils.buildForegroundNotification(context);
    }

    public static void reportLockCheck(boolean shouldShow, String source) {
        BdUtils.logInfo(TAG, source + ": lock " + (shouldShow ? "shown" : "not shown"));
    }

    /** Whether to offer smart unlock now (see AppLockUtils.shouldRequireNightUnlock). */
    public static boolean shouldSmartUnlock(Context context) {
        return AppLockUtils.shouldRequireNightUnlock(context);
    }

    /** A successful unlock (status true) or an unlock ended otherwise, sent as EVT_APP_UNLOCK. */
    public static void reportUnlock(String packageName, boolean status, PhotoDetails photoDetails, UnlockType unlockType) {
        AppLockUtils.postUnlockEvent(packageName, status, photoDetails, unlockType);
    }

    /** A failed unlock attempt, with the intruder photo when one was taken. */
    public static void reportUnlockAttempt(String packageName, boolean status, PhotoDetails photoDetails, UnlockType unlockType) {
        AppLockUtils.postUnlockEvent(packageName, status, photoDetails, unlockType);
    }
}
