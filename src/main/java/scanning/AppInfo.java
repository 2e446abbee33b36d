package scanning;

import com.lantavia.evrovio.R;

/**
 * String resources naming the app.
 */
public final class AppInfo {
    public static int appName = R.string.app_name;
}
