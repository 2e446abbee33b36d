/*
 * Coordinates app locking by turning foreground-package changes, system broadcasts and unlock
 * callbacks into LockEvent messages on a main-looper Handler, which hands each one to the current
 * LockEngine strategy according to viewState. updateEngine picks the strategy: HybridEngine when
 * BiometricsHelper says a lock is required, otherwise OverlayEngine. The strategies call back into
 * setState, setLockedPackage, setPendingPackage, shouldShowLock and the post helpers. Locked and
 * pending packages are mirrored into AppLockSettings so refreshLockState can restore them. The
 * handler is static and created by the constructor, so postEvent and onSuccessfulUnlock2 work only
 * between construction and dispose2.
 */
package app.applock3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import app.aggregator.Aggregator;
import app.applock.AppLockManager;
import app.applock.AppLockSettings;
import app.applock.BiometricsHelper;
import app.applock.ExpiringSet;
import app.applock.ApplockManager;
import app.applock.PollingHelper;
import app.engine.ForegroundListener;
import app.engine.LockEngine;
import app.storage.BdUtils;
import app.storage.LicenseManager;

import com.lantavia.applock.sdk.ui.HybridController;
import com.lantavia.applock.sdk.ui.LockOverlay;
import com.lantavia.epaassdk.applock.LockMode;
import com.lantavia.epaassdk.applock.UnlockType;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppLockEngine implements ForegroundListener {

    private static final String logTag = "al-engine-" + AppLockEngine.class.getSimpleName();
    /**
     * Static so the static postEvent and onSuccessfulUnlock2 can reach it; each constructor
     * replaces it and dispose2 sets it to null.
     */
    private static Handler handler;
    /**
     * Lifetime of entries in recentlyUnlocked: 30 s, held as 30000 ms.
     */
    private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(30);

    private Context context;
    private Aggregator aggregator;
    /**
     * Last package reported by a foreground event; set in handleMessage before dispatch and
     * cleared when the strategy is swapped.
     */
    private String foregroundPackage;
    /**
     * Package the lock screen is currently shown for; persisted through setLockedPackage.
     */
    private String lockedPackage;
    /**
     * Package just unlocked, copied from the locked package on SUCCESSFUL_UNLOCK; while it is set,
     * shouldShowLock does not lock that package again.
     */
    private String pendingPackage;
    private LockEngine currentEngine;

    /**
     * Kept current by lockListener; when false, shouldShowLock always returns false.
     */
    private boolean protectionEnabled;
    // packages unlocked recently, used for brief exit
    private Set<String> recentlyUnlocked;

    // set on screen on, consumed by resumePendingUpdate
    private boolean pendingUpdate = false;

    /**
     * elapsedRealtime of the last successful unlock, read by shouldShowLock for its 500 ms guard;
     * 0 means none.
     */
    public static long lastUnlockTime = 0;

    /**
     * Selects which of the current strategy's three handlers receives each event.
     */
    enum ScreenState {
        NOT_SHOWN, VISIBLE, SMART_UNLOCK
    }

    private ScreenState viewState;

    /**
     * Set by the first "restart" action and never cleared in this class, so later restarts are
     * ignored.
     */
    private boolean restartPending;

    /**
     * False while the user is in the background; persisted under "state" in userstate.xml and
     * defaulting to true.
     */
    private boolean userStateEnabled;
    private SharedPreferences prefs;


    /**
     * With report true the text is logged as a throwable; otherwise it is sent through
     * reportCrashUpload.
     */
    private void logMessage (String log, boolean report) {
        if (report) {
            BdUtils.logThrowable(new Exception(log));
        } else {
            BdUtils.reportCrashUpload(log);
        }
    }


    private static final String className = AppLockEngine.class.getSimpleName();

    /**
     * Feeds the aggregator's own foreground package back to it (skipped when null), then starts it
     * and clears the flag, so repeat calls do nothing until the next screen-on.
     */
    private void resumePendingUpdate() {
        if(pendingUpdate) {
            BdUtils.logInfo(className, "checkStartAggregator foreground package update");
            String foregroundPackage = aggregator.getForegroundPackage();
            if(foregroundPackage != null) {
                aggregator.updateForegroundPackage(foregroundPackage);
            }

            aggregator.start();
            pendingUpdate = false;
        }
    }

    public AppLockEngine (Context context) {
        PollingHelper.initialize();
        this.context = context.getApplicationContext();

        // Read once here; lockListener refreshes it after license status changes.
        protectionEnabled = LicenseManager.getInstance().canUse(2048);
        LicenseManager.getInstance().addListener(lockListener);
        prefs = context.getSharedPreferences("userstate.xml", Context.MODE_PRIVATE);
        userStateEnabled = prefs.getBoolean("state", true);

        aggregator = new Aggregator(context, this);
        recentlyUnlocked = new ExpiringSet<>(timeoutMillis);
        viewState = ScreenState.NOT_SHOWN;
        // Runs on the main looper, so every event and every posted engine update is handled one at
        // a time on the main thread.
        handler = new Handler(this.context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Events that arrive before updateEngine has run are dropped, because no strategy
                // exists yet.
                if (currentEngine != null) {
                    LockEvent event = (LockEvent) msg.obj;
                    BdUtils.logInfo(logTag, "Processing event : " + event.type.name()
                            + (event.packageName != null ? " with pack : " + event.packageName : "")
                            + " on state " + viewState.name() + "...");
                    // The foreground package is recorded before dispatch, so isForegroundLocked
                    // and isOwnPackageForeground see the package of this very event.
                    if (event.type == LockEvent.EventType.LOCKED_PACKAGE_FOREGROUND
                            || event.type == LockEvent.EventType.NOT_LOCKED_PACKAGE_FOREGROUND) {
                        foregroundPackage = event.packageName;
                    }
                    switch (viewState) {
                        case NOT_SHOWN:
                            currentEngine.handleNotShown(event);
                            break;
                        case VISIBLE:
                            currentEngine.handleVisible(event);
                            break;
                        case SMART_UNLOCK:
                            currentEngine.handleSmartUnlock(event);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // Posted at the front of the queue so a strategy exists before any already queued event is
        // processed.
        updateEngineAsync();

        IntentFilter configIntentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        // Configuration changes become CONFIG_CHANGED events; dispose2 unregisters this receiver.
        this.context.registerReceiver(configReceiver, configIntentFilter);

        logMessage("AppLockEngine initialized", false);
        logMessage("SecurityPatch=" + Build.VERSION.SECURITY_PATCH, false);
    }

    public BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction()))
                AppLockEngine.this.onConfigurationChanged();
        }
    };

    /**
     * Every event uses message code 8, which is what removeScheduledEvents clears; this one is
     * queued at the back.
     */
    static void postEvent (LockEvent.EventType eventType, String packageName) {
        Message msg = handler.obtainMessage(8, new LockEvent(eventType, packageName));
        handler.sendMessage(msg);
    }

    public void onCancelLockScreen2() {
        BdUtils.logInfo(logTag, "onCancelLockScreen()");
        postEvent(LockEvent.EventType.HIDE_SCREEN, null);
    }

    public static void onSuccessfulUnlock2(String packageName, UnlockType unlockType) {
        // The time is stamped first, so foreground events caused by closing the lock screen fall
        // inside shouldShowLock's 500 ms window.
        lastUnlockTime = SystemClock.elapsedRealtime();
        BdUtils.logInfo(logTag, "onSuccessfulUnlock()");
        PollingHelper.reportUnlock(packageName, true, null, unlockType);
        postEvent(LockEvent.EventType.SUCCESSFUL_UNLOCK, null);
    }

    public void onViewAttached2() {
        BdUtils.logInfo(logTag, "onViewAttached()");
        postEvent(LockEvent.EventType.VIEW_ATTACHED, null);
    }

    public void onViewDetached() {
        // In brief-exit mode the just-unlocked package is remembered for 30 s; afterwards both
        // packages are cleared in memory and in AppLockSettings.
        if (pendingPackage != null && AppLockManager.getInstance().getLockMode() == LockMode.BRIEF_EXIT) {
            recentlyUnlocked.add(pendingPackage);
        }
        setPendingPackage(null);
        setLockedPackage(null);
    }

    private void refreshLockState () {
        // Restores both packages from AppLockSettings and returns to NOT_SHOWN. For example,
        // locked="a" with pending=null queues a REDRAW_SCREEN for "a" ahead of other events, while
        // pending="a" draws nothing.
        viewState = ScreenState.NOT_SHOWN;

        lockedPackage = AppLockSettings.getInstance().getLockedPackage();
        pendingPackage = AppLockSettings.getInstance().getPendingPackage();
        if (lockedPackage != null && pendingPackage == null) //allow screen to display if and only if there's no pending request
            postEventAtFront(LockEvent.EventType.REDRAW_SCREEN, lockedPackage);
    }

    // state and strategy helper methods

    public void refreshLockStateAsync () {
        handler.postAtFrontOfQueue(()-> AppLockEngine.this.refreshLockState());
    }

    private void updateEngine () {
        // engine types: 1 = hybrid, 2 = overlay
        int state;
        // The strategy is rebuilt only when the wanted type differs from the current one, so
        // repeated calls are cheap. The old strategy is reset before it is replaced, and each new
        // strategy's constructor sets viewState to NOT_SHOWN.
        if (!BiometricsHelper.isLockRequired(context)) {
            state = 2;
        } else {
            state = 1;
        }

        if (currentEngine != null && currentEngine.type() == state)
            return;

        // Cached packages belong to the old strategy's screen; only these fields are cleared, and
        // the values persisted in AppLockSettings stay.
        foregroundPackage = null;
        lockedPackage = null;
        if (currentEngine != null)
            currentEngine.reset();

        switch (state) {
            case 2:
                currentEngine = new OverlayEngine(context, this);
                break;
            case 1:
                currentEngine = new HybridEngine(context, this);
                break;
            default:
        }
    }

    public void updateEngineAsync () {
        handler.postAtFrontOfQueue(()-> AppLockEngine.this.updateEngine());
    }

    public void resetLock () {
        // A value of 0 disables the 500 ms guard, so the next locked foreground event can show the
        // lock at once; the strategy's reset hides its views and returns to NOT_SHOWN.
        lastUnlockTime = 0;
        onCancelLockScreen2();
        setLockedPackage(null);
        setPendingPackage(null);
        removeScheduledEvents();
        currentEngine.reset();
    }

    public String getLockedPackage () {
        return lockedPackage;
    }

    public void setPendingPackage (String packageName) {
        // Mirrored into AppLockSettings so refreshLockState can restore it; null clears the stored
        // value too.
        pendingPackage = packageName;
        AppLockSettings.getInstance().setPendingPackage(pendingPackage);
    }

    void setLockedPackage (String packageName) {
        lockedPackage = packageName;
        AppLockSettings.getInstance().setLockedPackage(lockedPackage);
    }

    void setState (ScreenState state) {
        viewState = state;
    }


    @Override
    public void onForegroundPackageChanged(String packageName) {
        BdUtils.logInfo(logTag, "onForegroundPackageChanged() : " + packageName);
        // Each change is announced through a local broadcast carrying the package under
        // EXTRA_PKG_NAME, unless AppLockSettings disables it.
        if (!AppLockSettings.getInstance().isForegroundBroadcastDisabled()) {
            String FGND_PKG_CHANGED = "com.lantavia.applock.sdk.ACTION_FGND_PKG_CHANGED";
            Intent fgndPkgChangedIntent = new Intent(FGND_PKG_CHANGED);
            fgndPkgChangedIntent.putExtra("EXTRA_PKG_NAME", packageName);
            LocalBroadcastManager.getInstance(context).sendBroadcast(fgndPkgChangedIntent);
        }

        LockEvent.EventType eventType;
        // While the overlay is dismissed globally no event is posted, so foregroundPackage is not
        // updated either.
        if (!LockOverlay.dismissedGlobally) {
            // A true result marks the package as one to lock.
            if (ApplockManager.getInstance().checkAccess(packageName)) {
                PollingHelper.reportLockCheck(true, "onForegroundPackageChanged");
                eventType = LockEvent.EventType.LOCKED_PACKAGE_FOREGROUND;
            } else {
                eventType = LockEvent.EventType.NOT_LOCKED_PACKAGE_FOREGROUND;
            }
            postEvent(eventType, packageName);
        }
    }

    /*
     * processing helper methods
     */

    boolean isForegroundLocked () {
        // True only when both packages are known and equal.
        return foregroundPackage != null && lockedPackage != null && foregroundPackage.equals(lockedPackage);
    }

    boolean isOwnPackageForeground () {
        // Any package name that starts with this app's package counts as its own, but a name
        // containing ':' counts only when it ends with the EmptyActivity class name. With own
        // package "p", "p" gives true and "p:X" gives false.
        if (foregroundPackage != null && context != null && foregroundPackage.startsWith(context.getPackageName())) {
            if (foregroundPackage.contains(":")) {
                return foregroundPackage.endsWith(HybridController.EmptyActivity.class.getName());
            }
            else return true;

        } else return false;
    }

    // check to see whether lock should be shown from notshown state
    boolean shouldShowLock (LockEvent event) {
        if (!protectionEnabled) {
            return false;
        }
        if (!BdUtils.isLockAllowed())
            return false;
        // Example: an unlock at 10000 ms and an event at 10300 ms give diff 300, so the lock is
        // suppressed. After resetLock, lastUnlockTime is 0 and diff equals the full uptime.
        long diff = SystemClock.elapsedRealtime() - lastUnlockTime;
        // try to block any lock coming 500 ms after unlock, or FGND event generated due to what we shown
        if (diff < 500) {
            return false;
        }

        // the overlay draw permission is required
        if (!Settings.canDrawOverlays(context)) {
            return false;
        }

        // The just-unlocked package stays open while it is pending; REDRAW_SCREEN events skip this
        // check.
        if ((event.type == LockEvent.EventType.LOCKED_PACKAGE_FOREGROUND) && pendingPackage != null && pendingPackage.equals(event.packageName)) {
            return false;
        }

        // in brief exit mode, recently unlocked apps are let through within the expiry time frame
        if (event.type == LockEvent.EventType.LOCKED_PACKAGE_FOREGROUND
                && AppLockManager.getInstance().getLockMode() == LockMode.BRIEF_EXIT
                && recentlyUnlocked.contains(event.packageName)) {
            // Letting the package through is still reported as an unlock of type BRIEF_EXIT.
            PollingHelper.reportUnlock(event.packageName, true, null, UnlockType.BRIEF_EXIT);
            return false;
        }

        return true;
    }

    void removeScheduledEvents () {
        // Removes every queued or delayed event with code 8, including OverlayEngine's scheduled
        // MOVE_TO_FOCUS_VIEW and HIDE_NO_FOCUS_VIEW.
        handler.removeMessages(8);
    }

    void postEventDelayed (LockEvent.EventType eventType, String packageName, long delay) {
        Message msg = handler.obtainMessage(8, new LockEvent(eventType, packageName));
        handler.sendMessageDelayed(msg, delay);
    }

    void postEventAtFront (LockEvent.EventType eventType, String packageName) {
        Message msg = handler.obtainMessage(8, new LockEvent(eventType, packageName));
        // Jumps ahead of queued events; refreshLockState uses this for REDRAW_SCREEN.
        handler.sendMessageAtFrontOfQueue(msg);
    }

    // general lock lifecycle methods
    public void onConfigurationChanged () {
        BdUtils.logInfo(logTag, "onConfiguration change()");
        // Carries the last known foreground package; only OverlayEngine acts on CONFIG_CHANGED,
        // and only while VISIBLE.
        postEvent(LockEvent.EventType.CONFIG_CHANGED, foregroundPackage);
    }

    public void handleSystemAction(String action) {
        // Actions that break out of the switch (user foreground and time changes) end by starting
        // the aggregator; all others return early.
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_USER_FOREGROUND:
                // Accept events
                userStateEnabled = true;
                prefs.edit().putBoolean("state", userStateEnabled).apply();
                break;
            case Intent.ACTION_USER_BACKGROUND:
                // discard events
                userStateEnabled = false;
                prefs.edit().putBoolean("state", userStateEnabled).apply();
                aggregator.stop();
                return;
            case Intent.ACTION_SCREEN_ON:
                if (userStateEnabled) {
                    // The flag is set and consumed at once, so a USER_PRESENT that follows a
                    // handled SCREEN_ON finds it already cleared.
                    pendingUpdate = true;
                    resumePendingUpdate();
                }
                return;
            case Intent.ACTION_USER_PRESENT:
                if (userStateEnabled) {
                    resumePendingUpdate();
                }
                return;
            case Intent.ACTION_SCREEN_OFF:
                if (userStateEnabled) {
                    // Screen off resets the lock and stops the aggregator until the next
                    // screen-on.
                    resetLock();
                    aggregator.stop();
                }
                return;

            case "restart":
                if (!restartPending) {
                    // Restores the persisted lock state ahead of queued events, then starts the
                    // aggregator.
                    refreshLockStateAsync();
                    aggregator.start();
                    restartPending = true;
                }
                return;
            // Both spellings of the time-change action reset the lock before the aggregator is
            // started.
            case Intent.ACTION_TIME_CHANGED:
            case "android.intent.action.ACTION_TIME_CHANGED":
                resetLock();
                break;
            case "update_state_processor":
                updateEngineAsync();
                return;
            default:
                return;
        }
        aggregator.start();
    }
    public void dispose2() {
        // Tears down in this order: listener, aggregator, queued messages, receiver, strategy.
        // Afterwards the static handler is null, so no event may be posted.
        BdUtils.logInfo(logTag, "dispose() : ");
        // A dispose while the lock is VISIBLE is reported as a throwable instead of a plain
        // upload.
        logMessage("AppLockEngine disposed with state: " + viewState.name(), ScreenState.VISIBLE == viewState);

        // save user state to shared prefs
        prefs.edit().putBoolean("state", userStateEnabled).apply();

        LicenseManager.getInstance().removeListener(lockListener);
        aggregator.stop();
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(configReceiver);
        currentEngine.dispose();

        handler = null;
        aggregator = null;
        currentEngine = null;
        prefs = null;
    }

    LicenseManager.StatusListener lockListener = new LicenseManager.StatusListener() {
        @Override
        public void onStatusChanged(int newStatus) {
            // The entitlement is re-read only for these two status codes; any other status leaves
            // protectionEnabled unchanged.
            if (newStatus == -204 || newStatus == 200) {
                protectionEnabled = LicenseManager.getInstance().canUse(2048);
            }
        }
    };
}
