package app.screen;

/**
 * Told by ScreenMonitor when the screen turns on, off or is unlocked.
 */
public interface ScreenStateListener {
    void onScreenStateChanged(ScreenState state);
}
