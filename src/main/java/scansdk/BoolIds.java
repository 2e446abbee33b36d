package scansdk;

import com.lantavia.evrovio.R;

/**
 * Bool resources of the scanner.
 */
public final class BoolIds {
    public static int showNotificationIcon = R.bool.show_notification_icon;
}
