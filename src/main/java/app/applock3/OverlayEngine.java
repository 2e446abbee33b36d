/*
 * Overlay lock strategy built on two LockOverlay views that share one AppLockScreen. Showing the
 * lock is a timed sequence driven through AppLockEngine's queue: hiddenView is shown and the state
 * becomes VISIBLE at once. MOVE_TO_FOCUS_VIEW arrives 500 ms later to show focusView, and
 * HIDE_NO_FOCUS_VIEW another 300 ms later removes hiddenView. These steps are ordinary events with
 * code 8, so hideViews and reset cancel any step that has not run yet.
 */
package app.applock3;

import app.applock.AppLockSettings;
import app.applock.PollingHelper;
import app.storage.BdUtils;

import app.engine.LockEngine;
import app.engine.LockView;

import android.content.Context;

import com.lantavia.applock.sdk.ui.AppLockScreen;
import com.lantavia.applock.sdk.ui.LockOverlay;

class OverlayEngine implements LockEngine {

    private static final String logTag = "al-engine-" + OverlayEngine.class.getSimpleName();

    /**
     * Shown first in the sequence and removed once focusView is up.
     */
    private LockView hiddenView;
    private final AppLockScreen lockView;
    private LockView focusView;
    private AppLockEngine engine;

    private Context context;


    OverlayEngine (Context context, AppLockEngine engine) {
        this.context = context.getApplicationContext();
        this.engine = engine;
        this.engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
        this.lockView = new AppLockScreen(context, this.engine);
        // Both overlays receive the same lockView instance but different constructor flags.
        this.hiddenView = new LockOverlay(false, false, false, lockView);
        this.focusView = new LockOverlay(true, false, true, lockView);
    }

    @Override
    public int type() {
        // Matches the value updateEngine uses for the overlay strategy.
        return 2;
    }

    @Override
    public void reset() {
        hiddenView.hide(context);
        focusView.hide(context);
        engine.removeScheduledEvents();
        engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
        BdUtils.logInfo(logTag, "Resetting state, NOT_SHOWN");
    }

    private void hideViews () {
        // Hides both overlays and cancels pending sequence steps without touching viewState.
        hiddenView.hide(context);
        focusView.hide(context);
        engine.removeScheduledEvents();
    }

    @Override
    public void handleNotShown(LockEvent event) {
        switch (event.type) {
            case NOT_LOCKED_PACKAGE_FOREGROUND:
                // Unlike HybridEngine, the packages are cleared here even when this app itself is
                // in the foreground.
                engine.onViewDetached();
                break;
            case REDRAW_SCREEN:
            case LOCKED_PACKAGE_FOREGROUND:
                // REDRAW_SCREEN skips onViewDetached, so the restored packages are kept.
                boolean shouldShow = engine.shouldShowLock(event);
                PollingHelper.reportLockCheck(shouldShow, "ProcViews");
                if (shouldShow) {
                    if (event.type == LockEvent.EventType.LOCKED_PACKAGE_FOREGROUND)
                        engine.onViewDetached();
                    engine.setLockedPackage(event.packageName);
                    lockView.resetState();
                    hiddenView.show(context);
                    // Timeline example: hiddenView at t=0, focusView at t=500 ms, hiddenView
                    // removed at t=800 ms.
                    engine.postEventDelayed(LockEvent.EventType.MOVE_TO_FOCUS_VIEW, null, 500);
                    // VISIBLE is set immediately, whereas the hybrid strategy waits for
                    // VIEW_ATTACHED.
                    engine.setState(AppLockEngine.ScreenState.VISIBLE);
                    BdUtils.logInfo(logTag, "Locked package on fground, moving from NOT_SHOWN to VISIBLE");
                }
                break;
        }
    }

    @Override
    public void handleVisible(LockEvent event) {
        switch (event.type) {
            case LOCKED_PACKAGE_FOREGROUND:
                // There is no isForegroundLocked check here: every locked foreground event tears
                // the overlays down and is reposted so NOT_SHOWN decides again.
                hideViews();
                engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                AppLockEngine.postEvent(event.type , event.packageName);
                BdUtils.logInfo(logTag,"Locked package foreground,goind to NOT_SHOWN and resending event");
                break;
            case NOT_LOCKED_PACKAGE_FOREGROUND:
                hideViews();
                engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                BdUtils.logInfo(logTag,"Not locked package foreground, going to NOT_SHOWN");
                break;
            case SUCCESSFUL_UNLOCK:
                // perform post unlock logic
                engine.setPendingPackage(engine.getLockedPackage());
                hideViews();

                // When smart unlock starts, viewState is left as it is here.
                if (PollingHelper.shouldSmartUnlock(context)) {
                    AppLockSettings.getInstance().startSmartUnlock();
                } else {
                    engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                    BdUtils.logInfo(logTag,"Succesfull unlock, going to NOT_SHOWN");
                }
                break;
            case HIDE_SCREEN:
                hideViews();
                engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                BdUtils.logInfo(logTag,"Hide screen request, going to NOT_SHOWN");
                break;
            case CONFIG_CHANGED:
                // Redraws only when the foreground is still the locked package, restarting the
                // two-step sequence; hideViews first cancels any step still scheduled.
                if (engine.isForegroundLocked()) {
                    hideViews();
                    hiddenView.show(context);
                    engine.postEventDelayed(LockEvent.EventType.MOVE_TO_FOCUS_VIEW, null, 500);
                    BdUtils.logInfo(logTag,"Redrawing screen");
                }
                break;
            case MOVE_TO_FOCUS_VIEW:
                // show the focus view
                focusView.show(context);
                // post a hide event to remove screen coverage after the overlay has been shown
                engine.postEventDelayed(LockEvent.EventType.HIDE_NO_FOCUS_VIEW, null, 300);
                BdUtils.logInfo(logTag,"Displaying focus view");
                break;
            case HIDE_NO_FOCUS_VIEW:
                // Only hiddenView goes; focusView stays until hideViews or reset.
                hiddenView.hide(context);
                BdUtils.logInfo(logTag,"Hiding no focus view");
                break;
        }
    }

    @Override
    public void handleSmartUnlock(LockEvent event) {
        // Sequence steps and other events that arrive during smart unlock are ignored.
        switch (event.type) {
            case LOCKED_PACKAGE_FOREGROUND:
                // Same rules as HybridEngine: the state always returns to NOT_SHOWN, and only a
                // different locked package is cleared and reposted.
                engine.setState(AppLockEngine.ScreenState.NOT_SHOWN);
                if (!engine.isForegroundLocked()) {  // if foreground app != locked app
                    engine.onViewDetached();
                    AppLockEngine.postEvent(event.type, event.packageName);
                    BdUtils.logInfo(logTag, "Foreground app is not current protected, forwarding event");
                }
                BdUtils.logInfo(logTag, "Locked app in foreground, moving to NOT_SHOWN");
                break;

            case NOT_LOCKED_PACKAGE_FOREGROUND:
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
        // Unlike HybridEngine, there is no controller singleton to reset.
        reset();
    }
}
