package app.core;

import com.lantavia.evrovio.R;

/**
 * String resources of the foreground and web protection notifications.
 */
public final class StringRes {
    public static int foregroundDescription = R.string.foreground_description;
    public static int foregroundTitleFormat = R.string.foreground_title_format;
    public static int dns_host = R.string.dns_host;
    public static int vpn_disconnected_notification = R.string.vpn_disconnected_notification;
    public static int vpn_disconnected_notification_content = R.string.vpn_disconnected_notification_content;
}
