package pkginfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.storage.HashUtils;

/**
 * The installer (install source) of a package and its hash.
 */
public class InstallerInfo {
    private InstallerInfo() {
    }

    /**
     * Package name of the app that installed packageName, null when unknown.
     */
    public static String getInstaller(PackageManager pm, String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getInstallerMd5(Context context, String installerName) {
        if (installerName == null) {
            return null;
        }
        return HashUtils.hash(installerName);
    }
}
