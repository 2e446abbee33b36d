package app.engine;

import app.applock3.LockEvent;

/**
 * One way of showing the lock screen (hybrid activity or overlay): AppLockEngine hands each event
 * to the handler of its current view state.
 */
public interface LockEngine {
    /** 1 for the hybrid engine, 2 for the overlay engine. */
    int type();

    void reset();

    void handleNotShown(LockEvent event);

    void handleVisible(LockEvent event);

    void handleSmartUnlock(LockEvent event);

    void dispose();
}
