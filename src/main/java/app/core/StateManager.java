package app.core;

/**
 * Whether the behaviour monitoring's logic is started: LambadaObserverLogic starts it with its
 * sensors and stops it with them.
 */
public class StateManager {
    private volatile boolean started = false;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
