/*
 * Tracks whether the screen is off, or on and unlocked, by listening for screen-off, screen-on and
 * user-present broadcasts on a dedicated handler thread. It records the elapsedRealtime of each
 * transition, ignores broadcasts that repeat the current state, and reports each real change to
 * its ScreenMonitor.
 */
package app.screen;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import core.AppInitializer;
import core.AppContext;
import app.platform.Logger;

public class ScreenStateReceiver extends BroadcastReceiver {

    private final Logger storage;

    private final String storageKey;

    private final AppContext appContext;

    private final ScreenMonitor monitor;

    private final KeyguardManager keyguard;

    private Looper looper;

    private ScreenState screenState;

    private Long screenOffTime;



    private Long screenOnTime;



    ScreenStateReceiver(AppContext appContext, ScreenMonitor monitor) {
        this.storage = Logger.getInstance();
        this.storageKey = storage.getTag(this);
        this.appContext = appContext;
        this.monitor = monitor;
        this.keyguard = appContext.getKeyguardManager();
        // Starts as on-and-unlocked with the on time set at construction, so the getters have
        // values before any broadcast arrives.
        this.screenState = ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
        this.screenOnTime = SystemClock.elapsedRealtime();
    }

    Long getScreenOffTime() {
        return screenOffTime;
    }

    Long getScreenOnTime() {
        return screenOnTime;
    }

    ScreenState getScreenState() {
        return screenState;
    }

    synchronized void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        // Broadcasts are delivered on this thread's looper rather than the main thread, so
        // onReceive runs here.
        HandlerThread thread = new HandlerThread("LAMBADA_SCREEN_TOGGLE_RECEIVER_HANDLER_THREAD");
        thread.start();
        looper = thread.getLooper();

        Handler handler = new Handler(looper);
        appContext.registerReceiver(this, intentFilter, null, handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppInitializer.initialize(context);
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

            // A repeated screen-off broadcast neither resets the off time nor notifies listeners.
            if (screenState == ScreenState.SCREEN_STATE_OFF)
                return;

            screenState = ScreenState.SCREEN_STATE_OFF;
            screenOffTime = SystemClock.elapsedRealtime();
        } else {

            // Both ACTION_SCREEN_ON and ACTION_USER_PRESENT land here. A screen-on broadcast while
            // the keyguard is locked is ignored, and the later user-present broadcast makes the
            // change.
            if (screenState == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED)
                return;

            // Screen turned on but still locked: wait for the unlock broadcast
            if (keyguard.isKeyguardLocked())
                return;

            screenState = ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
            screenOnTime = SystemClock.elapsedRealtime();
        }
        // Reached only after an actual state change, and runs on the handler thread.
        monitor.notifyListeners(screenState);
    }
}
