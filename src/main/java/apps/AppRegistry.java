package apps;

import android.content.pm.PackageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed packages the install sensor has seen, each with whether it was first seen through
 * an install broadcast (true) or found by a scan (false).
 */
public class AppRegistry {
    private static AppRegistry instance;
    private final Map<String, Boolean> packages = new ConcurrentHashMap<>();

    public static synchronized AppRegistry getInstance() {
        if (instance == null) {
            instance = new AppRegistry();
        }
        return instance;
    }

    public void onInstalled(PackageManager packageManager, String packageName, boolean newInstall) {
        if (packageName != null) {
            packages.put(packageName, newInstall);
        }
    }

    public void onRemoved(String packageName) {
        if (packageName != null) {
            packages.remove(packageName);
        }
    }

    public boolean contains(String packageName) {
        return packageName != null && packages.containsKey(packageName);
    }
}
