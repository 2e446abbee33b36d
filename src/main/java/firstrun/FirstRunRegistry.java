package firstrun;

import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

import core.AppContext;

/**
 * Remembers, per package, the first time the app came to the foreground; kept in the app's
 * preferences once the app context is set up.
 */
public final class FirstRunRegistry {
    private static final String PREFS = "first_run";
    private static FirstRunRegistry instance;

    private final ConcurrentHashMap<String, Long> times = new ConcurrentHashMap<>();

    private FirstRunRegistry() {
    }

    public static synchronized FirstRunRegistry getInstance() {
        if (instance == null) {
            instance = new FirstRunRegistry();
        }
        return instance;
    }

    /** Records {@code time} as the package's first run unless one is known already. */
    public void recordRun(String packageName, long time) {
        if (packageName == null || getRecord(packageName) != null) {
            return;
        }
        times.put(packageName, time);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putLong(packageName, time).apply();
        }
    }

    /** The package's first run, or null when it was never seen. */
    public FirstRunRecord getRecord(String packageName) {
        if (packageName == null) {
            return null;
        }
        Long time = times.get(packageName);
        if (time == null) {
            SharedPreferences prefs = prefs();
            if (prefs != null && prefs.contains(packageName)) {
                time = prefs.getLong(packageName, 0);
                times.put(packageName, time);
            }
        }
        return time == null ? null : new FirstRunRecord(packageName, time);
    }

    private static SharedPreferences prefs() {
        AppContext context = AppContext.get();
        return context == null ? null : context.getPrefs(PREFS);
    }
}
