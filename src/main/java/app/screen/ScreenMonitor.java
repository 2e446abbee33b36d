/*
 * Process-wide singleton that exposes the screen state and the times of the last screen-off and
 * screen-on, all kept by a ScreenStateReceiver that it creates and registers on first use. After
 * each change the receiver calls notifyListeners on its own handler thread, and the monitor passes
 * the new state on to every registered listener.
 */
package app.screen;

import android.os.SystemClock;

import core.AppContext;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public class ScreenMonitor {

    private static ScreenMonitor instance;

    /**
     * The copy-on-write set lets the receiver thread iterate while other threads add or remove
     * listeners; adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<ScreenStateListener> listeners = new CopyOnWriteArraySet<>();

    private final ScreenStateReceiver receiver;

    private ScreenMonitor(AppContext appContext) {
        receiver = new ScreenStateReceiver(appContext, this);
        receiver.register();
    }

    /**
     * Only the first call's AppContext is used; later arguments are ignored.
     */
    public static synchronized ScreenMonitor getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new ScreenMonitor(appContext);
        }
        return instance;
    }

    public Long getScreenOffTime() {
        return receiver.getScreenOffTime();
    }

    public Long getScreenOnTime() {
        return receiver.getScreenOnTime();
    }

    public ScreenState getScreenState() {
        return receiver.getScreenState();
    }

    public Long getTimeSinceScreenOff() {
        Long screenOffTime = getScreenOffTime();
        if (screenOffTime == null) {
            return null;
        }

        // Both values come from elapsedRealtime, so the difference is in milliseconds and includes
        // deep sleep; off at 5000 with now at 12000 gives 7000.
        return SystemClock.elapsedRealtime() - screenOffTime;
    }

    public Long getTimeSinceScreenOn() {
        Long screenOnTime = getScreenOnTime();
        if (screenOnTime == null) {
            return null;
        }

        return SystemClock.elapsedRealtime() - screenOnTime;
    }

    public boolean isScreenOnAndUnlocked() {
        return getScreenState() == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
    }

    void notifyListeners(ScreenState newState) {
        Objects.requireNonNull(newState);

        for (ScreenStateListener listener : listeners) {
            listener.onScreenStateChanged(newState);
        }
    }

    public void addListener(ScreenStateListener listener) {
        Objects.requireNonNull(listener);

        listeners.add(listener);
    }

    public void removeListener(ScreenStateListener listener) {
        Objects.requireNonNull(listener);

        listeners.remove(listener);
    }
}
