package permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions a sensor needs to run: Android runtime permissions by their manifest name, and
 * the special accesses "NOTIFICATION_ACCESS" (notification listener) and "ACCESSIBILITY"
 * (accessibility service), which the user grants in the system settings.
 */
public abstract class PermissionBase {
    public static final String NOTIFICATION_ACCESS = "NOTIFICATION_ACCESS";
    public static final String ACCESSIBILITY = "ACCESSIBILITY";

    /** Codes of the special accesses, as scam alert maps them (0 = notification access). */
    public static final int SPECIAL_NOTIFICATION_ACCESS = 0;
    public static final int SPECIAL_ACCESSIBILITY = 1;

    private final String[] permissions;

    protected PermissionBase(String[] permissions) {
        this.permissions = permissions != null ? permissions : new String[0];
    }

    public abstract void onCreate(core.AppContext context);

    public abstract void onDestroy(core.AppContext context);

    public boolean hasMissingPermissions(Context context) {
        return !getMissingPermissions(context).isEmpty() || !getMissingSpecialPermissions(context).isEmpty();
    }

    /** Runtime permissions not granted. */
    public List<String> getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (isSpecial(permission)) {
                continue;
            }
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** Special accesses not granted, as codes. */
    public List<Integer> getMissingSpecialPermissions(Context context) {
        List<Integer> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (NOTIFICATION_ACCESS.equals(permission) && !hasNotificationAccess(context)) {
                missing.add(SPECIAL_NOTIFICATION_ACCESS);
            } else if (ACCESSIBILITY.equals(permission) && !hasAccessibilityAccess(context)) {
                missing.add(SPECIAL_ACCESSIBILITY);
            }
        }
        return missing;
    }

    private static boolean isSpecial(String permission) {
        return NOTIFICATION_ACCESS.equals(permission) || ACCESSIBILITY.equals(permission);
    }

    private static boolean hasNotificationAccess(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    private static boolean hasAccessibilityAccess(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabled != null && enabled.contains(context.getPackageName() + "/");
    }
}
