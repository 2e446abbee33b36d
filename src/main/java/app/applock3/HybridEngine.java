/*
 * Hybrid lock strategy: shows the lock through the HybridController singleton and treats it as
 * VISIBLE only after VIEW_ATTACHED arrives. AppLockEngine's handler calls handleNotShown,
 * handleVisible or handleSmartUnlock according to viewState. This class changes state through
 * setState and reposts a foreground event when a different package must be judged again from
 * NOT_SHOWN. lockShown and pendingViewAttach cover the gap between show and attach: if the user
 * leaves for an unlocked app in that gap, the screen is hidden as soon as it attaches.
 */
package app.applock3;

import app.applock.AppLockSettings;
import app.applock.PollingHelper;
import app.storage.BdUtils;

import app.engine.LockEngine;
import app.engine.LockView;

import android.content.Context;

import com.lantavia.applock.sdk.ui.AppLockScreen;
import com.lantavia.applock.sdk.ui.HybridController;

public class HybridEngine implements LockEngine {

    private static final String logTag = "al-engine-" + HybridEngine.class.getSimpleName();

    private LockView hybridController;
    private AppLockEngine engine;
    private AppLockScreen lockView;

    /**
     * Set when an unlocked app came to the foreground after show but before attach; the next
     * VIEW_ATTACHED then hides the screen instead of making it visible.
     */
    private boolean pendingViewAttach;

    /**
     * True between show and the following VIEW_ATTACHED.
     */
    private boolean lockShown;
    private Context context;

    HybridEngine (Context context, AppLockEngine engine) {
        this.context = context.getApplicationContext();
        this.engine = engine;
        this.engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
        lockShown = false;
        pendingViewAttach = false;

        // The controller is initialised with the engine before its instance is fetched.
        HybridController.init(this.engine);
        this.hybridController = HybridController.getInstance();
        this.lockView = new AppLockScreen(context, this.engine);
    }

    @Override
    public int type() {
        // Matches the value updateEngine uses for the hybrid strategy, so no rebuild happens while
        // this one is current.
        return 1;
    }

    @Override
    public void reset() {
        // Unlike hideLockScreen, reset also returns the engine to NOT_SHOWN.
        hybridController.hide(context);
        engine.removeScheduledEvents();
        engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
    }

    private void hideLockScreen () {
        hybridController.hide(context);
        engine.removeScheduledEvents();
    }

    @Override
    public void handleNotShown(LockEvent event) {
        switch (event.type) {
            case VIEW_ATTACHED:
                if (!pendingViewAttach) {
                    engine.setState(AppLockEngine.ScreenState.VISIBLE);
                    BdUtils.logInfo(logTag, "View attached, Moving from NOT_SHOWN to VISIBLE");
                } else {
                    // The user already left for an unlocked app, so the late-attached screen is
                    // removed and the packages cleared.
                    hideLockScreen();
                    engine.onViewDetached();
                    pendingViewAttach = false;
                }
                lockShown = false;
                break;

            case LOCKED_PACKAGE_FOREGROUND:
            case REDRAW_SCREEN:
                // REDRAW_SCREEN uses the same path but keeps the existing packages, since it comes
                // from restored state.
                boolean shouldShow = engine.shouldShowLock(event);
                PollingHelper.reportLockCheck(shouldShow, "ProcHybrid");
                if (shouldShow) {
                    if (event.type == LockEvent.EventType.LOCKED_PACKAGE_FOREGROUND) {
                        BdUtils.logInfo(logTag, "Locked package foreground, drawing lockscreen...");
                        // Clears the previous locked and pending packages, recording a brief exit,
                        // before the new package is locked.
                        engine.onViewDetached();
                    }
                    engine.setLockedPackage(event.packageName);
                    lockView.resetState();
                    // State stays NOT_SHOWN here; VIEW_ATTACHED performs the move to VISIBLE.
                    hybridController.show(context);
                    lockShown = true;
                    pendingViewAttach = false;
                }
                break;

            case NOT_LOCKED_PACKAGE_FOREGROUND:
                // a lock shown but not yet attached gets hidden once its view attaches
                if (!engine.isOwnPackageForeground()) {
                    engine.onViewDetached();
                    if (lockShown) {
                        BdUtils.logInfo(logTag, "NOT_LOCKED_PACKAGE_FOREGROUND before attaching view...");
                        pendingViewAttach = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void handleVisible(LockEvent event) {
        switch (event.type) {
            case LOCKED_PACKAGE_FOREGROUND:
                // A different locked package is judged again from NOT_SHOWN by reposting the event
                // at the back of the queue.
                if (!engine.isForegroundLocked()) {  // if foreground app != locked app
                    hideLockScreen();
                    engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                    AppLockEngine.postEvent(event.type, event.packageName);
                    BdUtils.logInfo(logTag, "Locked package foreground, Moving from VISIBLE to NOT_SHOWN and resending event");
                }
                // else foreground is the same locked package, so do nothing
                break;

            case NOT_LOCKED_PACKAGE_FOREGROUND:
                if (!engine.isOwnPackageForeground()) {
                    hideLockScreen();
                    engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                    BdUtils.logInfo(logTag, "Not locked package foreground, Moving from VISIBLE to NOT_SHOWN");
                }
                break;

            case SUCCESSFUL_UNLOCK:
                // perform post unlock logic
                engine.setPendingPackage(engine.getLockedPackage());
                hideLockScreen();

                // check for smart unlock
                if (PollingHelper.shouldSmartUnlock(context)) {
                    AppLockSettings.getInstance().startSmartUnlock();
                } else {

                    engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                    BdUtils.logInfo(logTag, "Unlock on VISIBLE, moving to NOT_SHOWN");
                }
                break;

            case HIDE_SCREEN:
                hideLockScreen();
                engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                BdUtils.logInfo(logTag, "Hide screen req, Moving from VISIBLE to NOT_SHOWN");
                break;
            default:
                break;
        }
    }

    @Override
    public void handleSmartUnlock(LockEvent event) {
        // Events other than the two foreground types are ignored in this state.
        switch (event.type) {
            case LOCKED_PACKAGE_FOREGROUND:
                // Any locked foreground event ends smart unlock; only a different package is
                // cleared and judged again.
                engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                if (!engine.isForegroundLocked()) {  // if foreground app != locked app
                    engine.onViewDetached();
                    AppLockEngine.postEvent(event.type, event.packageName);
                    BdUtils.logInfo(logTag, "Foreground app is not current protected, forwarding event");
                }
                BdUtils.logInfo(logTag, "Locked app in foreground, moving to NOT_SHOWN");
                break;

            case NOT_LOCKED_PACKAGE_FOREGROUND:
                // Leaving for an unlocked app other than this one ends smart unlock and clears
                // both packages.
                if (!engine.isOwnPackageForeground()) {
                    BdUtils.logInfo(logTag, "Foreground app is not locked, not applock, moving to NOT_SHOWN");
                    engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                    engine.onViewDetached();
                }
                break;
        }
    }

    @Override
    public void dispose() {
        // Also resets the shared controller singleton.
        reset();
        HybridController.getInstance().reset();
    }
}
