package app.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import applock.LockStateManager;

/**
 * Listens, while app lock runs, for the reset of the lock attempts (sent inside the app as
 * ACTION_RESET, e.g. after the PIN was reset): the failed attempts, the unlock timeouts and any
 * lockout start over.
 */
public final class ResetHelper {

    public static final String ACTION_RESET = "com.lantavia.applock.sdk.RESET";

    private static BroadcastReceiver receiver;

    private ResetHelper() {}

    public static synchronized void register(Context context) {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent == null || !ACTION_RESET.equals(intent.getAction())) return;
                AppLockSettings settings = AppLockSettings.getInstance();
                if (settings != null) {
                    settings.resetAppLockFailedAttempts();
                    settings.resetUnlockTimeoutCount();
                    settings.setUnlockTimeoutLastCheck(0);
                }
                LockStateManager.getInstance().resetAfterUnlock();
            }
        };
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_RESET),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static synchronized void unregister(Context context) {
        if (receiver == null) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        receiver = null;
    }
}
