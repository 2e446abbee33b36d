package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The permissions each package requests, stored per package and refreshed on install or update.
 */
public class Preferences {
    private static final String PREFS = "lambada_package_permissions";
    private static Preferences instance;
    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Stored permissions, null when none are stored.
     */
    public Set<String> getPermissions(String packageName) {
        return prefs.getStringSet(packageName, null);
    }

    public void update(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            Set<String> perms = info.requestedPermissions == null ? new HashSet<>()
                    : new HashSet<>(Arrays.asList(info.requestedPermissions));
            prefs.edit().putStringSet(packageName, perms).apply();
        } catch (PackageManager.NameNotFoundException e) {
            prefs.edit().remove(packageName).apply();
        }
    }

    /** Packages whose stored permissions include sending SMS. */
    public org.json.JSONArray getSmsSenderApps() {
        org.json.JSONArray result = new org.json.JSONArray();
        for (java.util.Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Set && ((Set<?>) value).contains("android.permission.SEND_SMS")) {
                result.put(entry.getKey());
            }
        }
        return result;
    }
}
