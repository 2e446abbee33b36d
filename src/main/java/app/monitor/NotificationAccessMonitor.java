package app.monitor;

import android.provider.Settings;

import event.Event2;
import event.EventKey;
import event.EventType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reports each app newly given notification access (LMB_PERM_NOTIFICATION_ACCESS), from the
 * system's list of enabled notification listeners; the packages seen are kept in preferences.
 */
public class NotificationAccessMonitor extends SharedPrefsSensor {
    private static final String KEY = "LAMBADA_NOTIFICATION_ACCESS_KEY";
    private static NotificationAccessMonitor instance;
    private Set<String> lastPackages = new HashSet<>();

    public static synchronized NotificationAccessMonitor getInstance() {
        if (instance == null) {
            instance = new NotificationAccessMonitor();
        }
        return instance;
    }

    private NotificationAccessMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_NOTIFICATION_ACCESS)), KEY);
    }

    @Override
    protected void update(boolean initial) {
        if (initial) {
            lastPackages = new HashSet<>(getPrefs().getStringSet(KEY, new HashSet<>()));
        }
        if (!isRunning()) {
            return;
        }
        String listeners = Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");
        Set<String> packages = new HashSet<>();
        if (listeners != null) {
            for (String component : listeners.split(":")) {
                int slash = component.indexOf('/');
                if (slash > 0) {
                    packages.add(component.substring(0, slash));
                }
            }
        }
        for (String pkg : packages) {
            if (!lastPackages.contains(pkg)) {
                sendEvent(new Event2(EventType.LMB_PERM_NOTIFICATION_ACCESS, initial)
                        .put2(EventKey.STRING_PACKAGE_NAME, pkg));
            }
        }
        if (!packages.equals(lastPackages)) {
            lastPackages = packages;
            savePref(packages);
        }
    }
}
