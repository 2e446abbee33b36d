package app.core;

import com.lantavia.evrovio.R;

/**
 * Icons of the notices the web-protection service posts itself (the disconnected notice).
 */
public final class NotificationChannel2 {
    public static int DEFAULT = R.drawable.ic_foreground;
}
