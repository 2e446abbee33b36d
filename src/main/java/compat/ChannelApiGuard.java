package compat;

import android.os.Build;

/**
 * Guards the notification channel calls, which exist only from API 26 (Android O).
 */
public final class ChannelApiGuard {
    private ChannelApiGuard() {
    }

    /**
     * Throws IllegalStateException when running below API 26.
     */
    public static void verify() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalStateException("Notification channels need API 26, running " + Build.VERSION.SDK_INT);
        }
    }
}
