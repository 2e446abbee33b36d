package apps;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pkginfo.InstallerInfo;

/**
 * Package facts the install sensor records: install source, labels, whether an install broadcast
 * is an update, and whether a package or a source is trusted.
 */
public class PackageUtils {
    private static final Set<String> TRUSTED_SOURCES = new HashSet<>(Arrays.asList(
            "com.android.vending", "com.google.android.feedback", "com.amazon.venezia",
            "com.sec.android.app.samsungapps", "com.huawei.appmarket"));

    private PackageUtils() {
    }

    public static String getInstallSource(PackageManager packageManager, String packageName) {
        return InstallerInfo.getInstaller(packageManager, packageName);
    }

    public static String md5(Context context, String value) {
        return InstallerInfo.getInstallerMd5(context, value);
    }

    public static boolean isReplacing(Intent intent) {
        return intent != null && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    }

    /**
     * System packages are not tracked.
     */
    public static boolean isWhitelisted(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTrustedSource(String installSource) {
        return installSource != null && TRUSTED_SOURCES.contains(installSource);
    }

    public static AppLabels getLabels(PackageManager packageManager, String packageName) {
        String applicationLabel = null;
        String accessibilityLabel = null;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            applicationLabel = String.valueOf(packageManager.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Intent intent = new Intent("android.accessibilityservice.AccessibilityService").setPackage(packageName);
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA);
        if (services != null && !services.isEmpty()) {
            ServiceInfo serviceInfo = services.get(0).serviceInfo;
            accessibilityLabel = String.valueOf(serviceInfo.loadLabel(packageManager));
        }
        return new AppLabels(applicationLabel, accessibilityLabel);
    }
}
