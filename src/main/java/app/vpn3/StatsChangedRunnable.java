package app.vpn3;

/**
 * Posted to the main thread so listeners receive error/stats updates there.
 */
class StatsChangedRunnable implements Runnable {
    private final VpnEventDispatcher dispatcher;
    private final int error;
    private final int errorType;

    public StatsChangedRunnable(VpnEventDispatcher dispatcher, int error, int errorType) {
        this.dispatcher = dispatcher;
        this.error = error;
        this.errorType = errorType;
    }

    @Override
    public void run() {
        dispatcher.notifyStatsChanged(error, errorType);
    }
}
