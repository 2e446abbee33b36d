package app.res;

import com.lantavia.evrovio.R;

/**
 * Drawable ids of the scam alert status icons and of the notification icon.
 */
public final class DrawableIds {
    public static int iconFraud = R.drawable.icon_fraud;
    public static int iconMalware = R.drawable.icon_malware;
    public static int iconMiner = R.drawable.icon_miner;
    public static int iconPhishing = R.drawable.icon_phishing;
    public static int iconSpam = R.drawable.icon_spam;
    public static int iconUntrusted = R.drawable.icon_untrusted;
    public static int notificationIcon = R.drawable.ic_foreground;
}
