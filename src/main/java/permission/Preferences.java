package permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

import event.Event2;
import event.EventKey;
import event.EventType;

/**
 * The runtime permissions granted to each installed app, stored per package. load() compares the
 * granted permissions with the stored ones and tells the listener of each app that was granted new
 * permissions (LMB_PERM_APP).
 */
public class Preferences {
    public interface Listener {
        void onEvent(Event2 event);

        void onRestart();
    }

    private static final String PREFS = "lambada_granted_permissions";
    private static Preferences instance;
    private final Context context;
    private final SharedPreferences prefs;
    private Listener listener;

    private Preferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences forContext(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
        return instance;
    }

    public void register(Object owner, Listener listener) {
        this.listener = listener;
    }

    public synchronized void load() {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        SharedPreferences.Editor editor = prefs.edit();
        for (PackageInfo info : packages) {
            Set<String> granted = new HashSet<>();
            if (info.requestedPermissions != null && info.requestedPermissionsFlags != null) {
                for (int i = 0; i < info.requestedPermissions.length; i++) {
                    if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        granted.add(info.requestedPermissions[i]);
                    }
                }
            }
            Set<String> stored = prefs.getStringSet(info.packageName, null);
            if (stored != null && listener != null) {
                Set<String> added = new HashSet<>(granted);
                added.removeAll(stored);
                if (!added.isEmpty()) {
                    listener.onEvent(new Event2(EventType.LMB_PERM_APP)
                            .put2(EventKey.STRING_PACKAGE_NAME, info.packageName)
                            .put2(EventKey.ARRAY_PERMISSIONS, new JSONArray(added)));
                }
            }
            editor.putStringSet(info.packageName, granted);
        }
        editor.apply();
    }
}
