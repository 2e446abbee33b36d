package compat;

import android.app.ForegroundServiceStartNotAllowedException;
import android.os.Build;

/**
 * Tells apart the errors a foreground-service start may raise.
 */
public final class ServiceErrors {
    private ServiceErrors() {
    }

    /** The system refused the foreground start (Android 12 and later, app in the background). */
    public static boolean isStartNotAllowed(Throwable e) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException;
    }
}
