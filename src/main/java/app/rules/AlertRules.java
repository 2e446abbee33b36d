package app.rules;

import android.content.SharedPreferences;

import core.AppContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The packages the user has excluded from app anomaly alerts, kept in the app's preferences so
 * they survive restarts.
 */
public class AlertRules {
    private static final String PREFS = "lambada.alert.rules";
    private static final String KEY_PACKAGES = "excluded.packages";

    private static AlertRules instance = null;
    private final SharedPreferences prefs;
    private final Set<String> packages;

    private AlertRules(AppContext context) {
        prefs = context.getSharedPreferences(PREFS, AppContext.MODE_PRIVATE);
        packages = new HashSet<>(prefs.getStringSet(KEY_PACKAGES, new HashSet<>()));
    }

    public static synchronized AlertRules getInstance(AppContext context) {
        if (instance == null) {
            instance = new AlertRules(context);
        }
        return instance;
    }

    public synchronized void addPackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return;
        }
        if (packages.add(packageName)) {
            save();
        }
    }

    public synchronized void removePackage(String packageName) {
        if (packages.remove(packageName)) {
            save();
        }
    }

    /** Forgets a package, for example once it is uninstalled. */
    public void remove(String packageName) {
        removePackage(packageName);
    }

    public synchronized List<String> getPackages() {
        return new ArrayList<>(packages);
    }

    /**
     * The exceptions that apply to a package: the package itself when the user excluded it.
     */
    public synchronized org.json.JSONArray getExceptions(String packageName) {
        org.json.JSONArray result = new org.json.JSONArray();
        if (isExcluded(packageName)) {
            result.put(packageName);
        }
        return result;
    }

    public synchronized boolean isExcluded(String packageName) {
        return packageName != null && packages.contains(packageName);
    }

    private void save() {
        prefs.edit().putStringSet(KEY_PACKAGES, new HashSet<>(packages)).apply();
    }
}
