package app.action;

/**
 * Process-wide switch for the actions the behaviour monitoring runs: whether actions may run at all
 * (LambadaControl turns it on at initialize and off at stop) and whether the Google Play scan is
 * enabled (the cloud's "enableGPlayScan" control setting).
 */
public class ActionRunner {
    private static volatile boolean running = false;
    private static volatile boolean gPlayScanEnabled = true;

    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Stops every action: none runs again until setRunning(true).
     */
    public static void stopAll() {
        running = false;
    }

    public static void setGPlayScanEnabled(boolean enabled) {
        gPlayScanEnabled = enabled;
    }

    public static boolean isPlayScanEnabled() {
        return running && gPlayScanEnabled;
    }
}
