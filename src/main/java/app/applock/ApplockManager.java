/*
 * Keeps the set of locked package names, stored as keys in the private preferences file locked.xml
 * and copied in memory. Alongside it are details of launchable installed apps, whose locked flag
 * follows that set. setLocked, unlockAll and removeApp update the preferences, the set and the
 * details, and setLocked then asks AppLockManager to refresh polling. checkAccess decides whether
 * a running package must be blocked, letting a locked one through on a trusted Wi-Fi or after an
 * unlock in until-screen-lock mode. One static lock guards the set and the details.
 */
package app.applock;

import kotlin.Triple;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import app.applock3.AppLockEngine;
import app.storage.BdUtils;
import app.storage.NetworkUtils;
import app.storage.ReportedException;

import com.lantavia.epaassdk.applock.AppDetails;
import com.lantavia.epaassdk.applock.LockMode;
import com.lantavia.epaassdk.applock.UnlockType;
import com.lantavia.epaassdk.core.AppLockError;
import com.lantavia.epaassdk.core.EvroVioResponseError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ApplockManager {

    /**
     * Static, so it guards both singleton creation in initialize and the collections of whichever
     * instance exists.
     */
    private static final Object lock = new Object();

    protected Context context;

    protected static ApplockManager instance;

    protected List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Contains the package names. Used to check quickly if a package is locked.
     */
    protected Set<String> lockedPackages;

    /**
     * Details of the scanned apps.
     */
    protected Set<AppDetails> appDetails;

    /**
     * Package manager
     */
    protected PackageManager packageManager;

    /**
     * Preferences where we store packages flags
     */
    private SharedPreferences prefs;

    /**
     * Throws rather than creating the store, so initialize must run first;
     * AppLockManager.initialize does this before building itself.
     */
    public static ApplockManager getInstance() {
        if (instance == null) {
            throw new ReportedException("ApplockManager wasn't initialized");
        }
        return instance;
    }

    /**
     * The first call creates the store, scans installed apps and unlocks
     * AppLockSettings.packageName so that package is not kept locked. Later calls return the same
     * instance and ignore the context.
     */
    public static ApplockManager initialize(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ApplockManager(context);
                instance.getAppDetails();
                instance.setLocked(AppLockSettings.packageName, false);
            }
            return instance;
        }
    }

    protected ApplockManager(Context context) {
        // Keeps the application context so the singleton does not hold an activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("locked.xml", Context.MODE_PRIVATE);
        packageManager = this.context.getPackageManager();

        // Any key in the file counts as locked whatever its value, since only keys are read;
        // setLocked writes true, and unlocking removes the key.
        lockedPackages = new LinkedHashSet<>(prefs.getAll().keySet());
    }

    /**
     * Get installed apps (and their details)
     */
    public Set<AppDetails> getAppDetails() {
        // Scans only once and returns the cached set afterwards. A RemoteException from the app
        // listing leaves the set empty, and it is not rescanned because appDetails is no longer
        // null.
        if (appDetails == null) {
            appDetails = new LinkedHashSet<>();
            List<ApplicationInfo> apps = null;
            try {
                apps = NetworkUtils.getInstalledApps(context, false, false);
            } catch (RemoteException ignored) {
            }
            if (apps != null) {
                for (ApplicationInfo info : apps) {
                    loadAppDetails(info.packageName);
                }
            }
        }
        return appDetails;
    }

    public boolean hasLockedApps() {
        synchronized (lock) {
            return !lockedPackages.isEmpty();
        }
    }

    /**
     * Check if currently connected to a trusted WiFi (ignoring lock mode)
     */
    public boolean isTrustedWifiConnected() {
        // The triple holds SSID, BSSID and an error, passed in that order to isTrustedWifi.
        Triple<String, String, EvroVioResponseError<AppLockError.WifiError>> result = AppLockApi.getCurrentWifiInfo();
        // Only check the network when no error was reported
        if (result.getThird() == null) {
            return AppLockManager.getInstance().isTrustedWifi(result.getFirst(), result.getSecond());
        }
        return false;
    }

    public boolean isLocked(String packageName) {
        synchronized (lock) {
            return lockedPackages.contains(packageName);
        }
    }

    /**
     * Set locking state for an app package.
     */
    public void setLocked(String packageName, boolean locked) {
        // Preferences are saved with apply, which writes in the background, while the in-memory
        // set changes at once, so isLocked sees the change immediately.
        SharedPreferences.Editor editor = prefs.edit();
        if (locked) {
            editor.putBoolean(packageName, true).apply();
            synchronized (lock) {
                lockedPackages.add(packageName);
            }
        } else {
            editor.remove(packageName).apply();
            synchronized (lock) {
                lockedPackages.remove(packageName);
            }
        }
        // Details are matched by package name, and entries with a null name are skipped.
        // appDetails must already exist, which initialize ensures by scanning before its first
        // setLocked.
        synchronized (lock) {
            for (AppDetails appDetail : appDetails) {
                String thisPackageName = appDetail.getPackageName();
                if (thisPackageName == null) {
                    continue;
                }
                if (thisPackageName.equals(packageName)) {
                    appDetail.setLocked(locked);
                }
            }
        }
        // Each lock change refreshes polling, so it starts when the first app is locked and stops
        // when none remain.
        AppLockManager.getInstance().refreshService("restart");
    }

    /**
     * Check if the specified app is locked.
     */
    public boolean isPackageLocked(String packageName) {
        synchronized (lock) {
            return lockedPackages.contains(packageName);
        }
    }

    /**
     * Remove lock flags to all packages.
     */
    public void unlockAll() {
        // Removes every stored key through one editor and applies once, then marks every detail
        // unlocked; unlike setLocked, it does not call refreshService.
        Set<String> packages = prefs.getAll().keySet();
        SharedPreferences.Editor editor = prefs.edit();
        for (String pkg : packages) {
            editor.remove(pkg);
            synchronized (lock) {
                lockedPackages.remove(pkg);
            }
        }
        editor.apply();
        synchronized (lock) {
            for (AppDetails appDetail : appDetails) {
                appDetail.setLocked(false);
            }
        }
    }

    /**
     * Check if sdk should prompt unlock.
     *
     * @param packageName The currently running package name.
     * @return true if access should be blocked, false otherwise.
     */
    public boolean checkAccess(String packageName) {
        // An unlocked package returns false at once. A locked package on a trusted Wi-Fi, with
        // isPinLocked true, is recorded as a TRUSTED_WIFI unlock and allowed. Otherwise, in
        // UNTIL_SCREEN_LOCK mode, a nonzero lastUnlockTime allows it and records an
        // UNTIL_SCREEN_LOCK unlock, while 0 returns true. In any other mode a locked package is
        // blocked.
        boolean locked = isPackageLocked(packageName);
        if (locked) {
            AppLockManager appLockManager = AppLockManager.getInstance();
            if (isTrustedWifiConnected() && appLockManager.isPinLocked()) {
                AppLockEngine.onSuccessfulUnlock2(packageName, UnlockType.TRUSTED_WIFI);
                return false;
            } else if (appLockManager.getLockMode() == LockMode.UNTIL_SCREEN_LOCK) {
                boolean isUnlocked = AppLockEngine.lastUnlockTime != 0;
                // Activity lock, lock until screen off
                if (isUnlocked) {
                    AppLockEngine.onSuccessfulUnlock2(packageName, UnlockType.UNTIL_SCREEN_LOCK);
                }
                return !isUnlocked;
            }
        }
        return locked;
    }

    /**
     * Load package details for an app.
     *
     * @param packageName The package name of the app.
     */
    public void loadAppDetails(String packageName) {
        // Only activities that answer MAIN with LAUNCHER in this package produce entries, so
        // packages without a launcher entry are not listed. Listeners are notified once after the
        // loop, even if nothing was added.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);
        for (ResolveInfo resInfo : packageManager.queryIntentActivities(mainIntent, 0)) {
            ActivityInfo actInfo = resInfo.activityInfo;
            ApplicationInfo appInfo = actInfo.applicationInfo;

            AppDetails appDetail = new AppDetails();
            appDetail.setPackageName(appInfo.packageName);
            appDetail.setLocked(isLocked(appInfo.packageName));

            synchronized (lock) {
                appDetails.add(appDetail);
            }
        }
        notifyListeners();
    }

    /**
     * Runs without the lock and skips null entries; each listener is called on the caller's
     * thread.
     */
    protected void notifyListeners() {
        for (ChangeListener listener : listeners) {
            if (listener != null) {
                BdUtils.logInfo("populate", "notify listeners(..)");
                listener.onChanged();
            }
        }
    }

    /**
     * Clears the lock first, which also refreshes polling, then drops the app's entries through
     * the iterator so removal during iteration is allowed.
     */
    public void removeApp(String pp) {
        setLocked(pp, false);
        synchronized (lock) {
            Iterator<AppDetails> iterate = appDetails.iterator();
            while (iterate.hasNext()) {
                AppDetails appDetail = iterate.next();
                String packageName = appDetail.getPackageName();
                if (packageName == null) {
                    continue;
                }
                if (packageName.equals(pp)) {
                    iterate.remove();
                }
            }
        }
        notifyListeners();
    }

    public interface ChangeListener {

        void onChanged();
    }
}
