package app.version;

import android.content.Context;
import android.content.pm.PackageManager;

import core.AppContext;

/**
 * The app's version name, sent with the scam-alert cloud requests ("v").
 */
public final class AppVersionProvider {
    private static volatile String version;

    private AppVersionProvider() {
    }

    public static String getVersion() {
        String v = version;
        if (v == null) {
            Context context = AppContext.getInstance();
            v = "";
            if (context != null) {
                try {
                    String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    v = name != null ? name : "";
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            version = v;
        }
        return v;
    }
}
