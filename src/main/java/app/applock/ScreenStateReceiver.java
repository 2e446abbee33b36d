package app.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen and clock changes for the app lock settings: a locked screen or a user switch ends the
 * timed (biometric) unlock, and a clock change drops its wall-clock start, which no longer holds.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLockSettings settings = AppLockSettings.getInstance();
        if (settings == null || intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_OFF:
            case Intent.ACTION_USER_BACKGROUND:
                settings.setTimedUnlockEnabled(false);
                settings.setUnlockTimestamp(0);
                break;
            case Intent.ACTION_TIME_CHANGED:
                settings.setUnlockTimestamp(0);
                break;
            default:
                break;
        }
    }
}
