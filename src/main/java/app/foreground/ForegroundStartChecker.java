package app.foreground;

import android.app.ForegroundServiceStartNotAllowedException;
import android.os.Build;

/**
 * Tells whether a failed foreground start is the system refusing a start from the background
 * (API 31 and later).
 */
public final class ForegroundStartChecker {
    private ForegroundStartChecker() {
    }

    public static boolean isStartNotAllowed(Exception e) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException;
    }
}
