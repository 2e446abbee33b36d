/*
 * Tracks which accessibility services are enabled in the system secure settings and emits
 * LMB_PERM_ACCESSIBILITY events as packages' services are enabled or disabled. start reads the
 * setting once, then registers a ContentObserver whose onChange reads it again; each read goes
 * through onSettingChanged into parseServices. parseServices diffs the colon-separated setting
 * against an in-memory map from package to service names, which is also saved per package in
 * shared preferences so the first sync can compare against the last saved state. Events carry
 * state 1 or 0, the changed services, the other packages with enabled services, and install timing
 * when known.
 */
package app.monitor;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import app.store.AppInfoStore;
import event.Event2;
import event.EventKey;
import event.EventType;

public class AccessibilityServiceMonitor extends BaseMonitor {
    private static AccessibilityServiceMonitor instance = null;
    private final String logTag;
    private final ErrorReporter errorReporter = ErrorReporter.getInstance();
    private final Logger logger = Logger.getInstance();
    private AppContext context = null;
    private SettingsObserver settingsObserver;
    private ContentResolver resolver;
    private SharedPreferences prefs;
    /**
     * Keys are package names and values the service names enabled for that package;
     * isServiceEnabled looks only at the keys.
     */
    private Map<String, HashSet<String>> enabledServices = new HashMap<>(); // pkg -> services
    private AppInfoStore infoStore;
    /**
     * True only until the first start finishes; that first sync passes true as the throttle bypass
     * flag, which also reloads the cache from preferences.
     */
    private volatile boolean firstRun = true;

    private AccessibilityServiceMonitor() {
        super(new HashSet<>(Arrays.asList(
                // reports accessibility services being enabled/disabled
                EventType.LMB_PERM_ACCESSIBILITY
        )));

        logTag = logger.tagFor(this);
    }

    /**
     * Callers pass 1 for enabled and 0 for disabled; the other-services list is taken from the map
     * as it stands at send time, so call order within parseServices decides what it contains.
     */
    private void sendServiceState(int state, boolean eventThrottleBypass, String pkg, Set<String> services) {
        Event2 event = new Event2(EventType.LMB_PERM_ACCESSIBILITY, eventThrottleBypass)
                .put(EventKey.INTEGER_STATE, state)
                .put(EventKey.STRING_PACKAGE_NAME, pkg)
                .put(EventKey.ARRAY_SERVICES, new JSONArray(services))
                .put(EventKey.ARRAY_OTHER_ACCESSIBILITY_SERVICES, getOtherServices(pkg));
        // Install timing is added only when the store has a record for the package.
        AppInfoStore.AppInstallInfo installInfo = infoStore.getInfo(pkg);
        if (installInfo != null) {
            event.put(EventKey.LONG_ORIGINAL_INSTALL_REAL_TIME, installInfo.timing.getRealTime())
                    .put(EventKey.LONG_ORIGINAL_INSTALL_BOOT_COUNT, installInfo.timing.getBootCount());
        }

        sendEvent(event);
    }

    public static synchronized AccessibilityServiceMonitor getInstance() {
        if (instance == null)
            instance = new AccessibilityServiceMonitor();
        return instance;
    }

    /**
     * With cached packages {a, b}, excluding a gives ["b"] and excluding c gives ["a", "b"]; an
     * empty map gives null rather than an empty array.
     */
    private JSONArray getOtherServices(String exclude) {
        if (enabledServices.size() > 0) {
            Set<String> packages = new HashSet<>(enabledServices.keySet());
            packages.remove(exclude);
            return new JSONArray(packages);
        } else {
            return null;
        }
    }

    /**
     * Each package is kept under its own key as a string set; null inputs are ignored, and apply
     * writes to disk asynchronously.
     */
    private void saveServices(String pkg, HashSet<String> services) {
        if (services == null || pkg == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(pkg, services);
        editor.apply();
    }

    @SuppressLint("Range")
    private void parseServices(Cursor cursor, boolean eventThrottleBypass) {
        // note: services are represented one per package in shared preferences, but all together in system settings

        // format of entry in system settings: package/service:package/service:package/service
        // format of entry in shared preferences: key-value: String - Set<String>

        String enabledServices = cursor.getString(cursor.getColumnIndex(Settings.Secure.VALUE));

        // get cached rows
        if (eventThrottleBypass) {
            // Reloads the last saved state; the cast holds only while every value in this
            // preferences file is a string set, as saveServices writes them.
            this.enabledServices = new HashMap<>((Map<String, HashSet<String>>) prefs.getAll());
        }

        // A null or empty setting means nothing is enabled: every cached package is reported as
        // disabled with all its cached services and deleted from preferences, then the map is
        // emptied.
        if (enabledServices == null || enabledServices.length() == 0) {
            // all accessibility services have been disabled
            for (String key : this.enabledServices.keySet()) {
                sendServiceState(0, eventThrottleBypass, key, this.enabledServices.get(key));
                removeServices(key);
            }
            this.enabledServices.clear();
            return;
        }

        // get new rows
        String[] rawServices = enabledServices.split(":");
        // Parses e.g. "p1/S1:p1/S2:p2/S3" into {p1: {S1, S2}, p2: {S3}}.
        Map<String, HashSet<String>> services = new HashMap<>();
        for (String item : rawServices) {
            // Empty pieces and a literal "null" are skipped.
            if (item.length() != 0 && !"null".equalsIgnoreCase(item)) {
                try {
                    // key -> pkg; value -> service
                    String key, value;
                    // An item without "/" makes entry[1] throw; the whole setting string is
                    // reported and the remaining items are still parsed. Only the first two parts
                    // of an item are used.
                    String[] entry = item.split("/");
                    key = entry[0];
                    value = entry[1];
                    // Items with an empty package name are dropped.
                    if (!"".equals(key)) {
                        HashSet<String> existent = services.get(key);
                        if (existent == null) {
                            HashSet<String> newService = new HashSet<>();
                            newService.add(value);
                            services.put(key, newService);
                        } else {
                            existent.add(value);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    errorReporter.report(
                            new ArrayIndexOutOfBoundsException(enabledServices));
                }
            }
        }

        // check if new services were enabled
        boolean saveServices = false;
        Map<String, HashSet<String>> enabled = new HashMap<>();
        Map<String, HashSet<String>> disabled = new HashMap<>();
        for (Map.Entry<String, HashSet<String>> entry : services.entrySet()) {
            String pkg = entry.getKey();
            // A known package counts as enabled when at least one current service is not cached;
            // only the current services missing from the cache are recorded.
            if (this.enabledServices.containsKey(pkg)) {
                HashSet<String> cachedServices = this.enabledServices.get(pkg);
                HashSet<String> currServices = entry.getValue();
                // A cached package with a null set is skipped and never counts as enabled here.
                if (cachedServices == null)
                    continue;
                for (String service : currServices) {
                    if (!cachedServices.contains(service)) {
                        logger.info(logTag, "accessibility service enabled: " + entry);
                        // With cached {S1} and current {S1, S2} the recorded set is {S2}.
                        HashSet<String> added = new HashSet<>(currServices);
                        added.removeAll(cachedServices);
                        enabled.put(pkg, added);
                        saveServices = true;
                        break;
                    }
                }
            } else {
                logger.info(logTag, "accessibility service enabled: " + entry);
                // A package not yet in the cache has all its current services counted as enabled.
                enabled.put(pkg, new HashSet<>(entry.getValue()));
                saveServices = true;
            }
        }

        // check if services were disabled
        // if all services of a package have been disabled, mark it for removal
        Set<String> remove = new HashSet<>();
        // Second pass: each cached package is compared with the parsed setting to find services
        // that are no longer listed.
        for (Map.Entry<String, HashSet<String>> entry : this.enabledServices.entrySet()) {
            String cachedPkg = entry.getKey();
            HashSet<String> disabledServices;
            if (services.containsKey(cachedPkg)) {
                // With cached {S1, S2} and current {S1} the disabled set is {S2}, and the cache
                // entry becomes {S1}.
                disabledServices = new HashSet<>(entry.getValue());
                disabledServices.removeAll(services.get(cachedPkg));
                if (disabledServices.size() == 0) {
                    // no cached service of this package was disabled
                    continue;
                }
            } else {
                // The package has left the setting, so all its cached services count as disabled
                // and it is marked for removal.
                disabledServices = entry.getValue();
                remove.add(cachedPkg); // at least one service has been disabled
            }

            // note: at this point, disabledServices should be represented exclusively by disabled entries
            if (AppInstallSensor.getInstance().isPackageTracked(cachedPkg)) {
                // Disable events go out only for packages AppInstallSensor tracks, but the cache
                // and removal updates below happen for every package.
                sendServiceState(0, eventThrottleBypass, cachedPkg, disabledServices);
                disabled.put(cachedPkg, disabledServices);
            }
            // Replacing the value of an existing key is not a structural change to the HashMap, so
            // this loop can keep iterating while the entry is updated.
            if (disabledServices.equals(entry.getValue())) {
                // all accessibility services from this package have been disabled
                remove.add(cachedPkg);
            } else {
                // some accessibility services from an application were removed
                // update the list with the remaining (active) services
                this.enabledServices.put(cachedPkg, services.get(cachedPkg));
            }
            saveServices = true;
        }

        // remove all disabled entries from store
        for (String pkg : remove) {
            // Removal waits until the loop over the same map has ended, which avoids a
            // ConcurrentModificationException.
            this.enabledServices.remove(pkg);
            removeServices(pkg);
        }

        // report newly enabled services
        for (Map.Entry<String, HashSet<String>> entry : enabled.entrySet()) {
            String pkg = (String) entry.getKey();
            // Copied so removing disabled services does not change the set held in the enabled
            // map.
            HashSet<String> serviceIds = new HashSet<>(entry.getValue());

            // remove disabled services and keep only the entries that were enabled
            HashSet<String> exclusiveEnablings = disabled.get(pkg);
            if (exclusiveEnablings != null && exclusiveEnablings.size() != 0) {
                serviceIds.removeAll(exclusiveEnablings);
            }
            // The cache takes the full current set for the package, not only the newly added
            // services.
            this.enabledServices.put(pkg, services.get(pkg));
            sendServiceState(1, eventThrottleBypass, pkg, serviceIds);
        }

        // Any change rewrites every package currently in the setting; packages that vanished were
        // already deleted through removeServices.
        if (saveServices) {
            // save changes to shared preferences
            for (Map.Entry<String, HashSet<String>> entry : services.entrySet()) {
                saveServices(entry.getKey(), entry.getValue());
            }
        }
    }

    private void onSettingChanged(Uri uri, boolean eventThrottleBypass) {
        // Does nothing until start has supplied a context.
        if (context == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Only the accessibility-services setting is parsed; the cursor is closed in the
                // finally block on every path.
                if (uri.equals(android.provider.Settings.Secure.getUriFor(
                        android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
                ) {
                    parseServices(cursor, eventThrottleBypass);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void removeServices(String pkg) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(pkg);
        editor.apply();
    }

    @Override
    public synchronized void markNotRecreatable() {
        recreatable = false;
    }

    public boolean isServiceEnabled(String serviceId) {
        // Matches the argument against the package-name keys of the map.
        return enabledServices.containsKey(serviceId);
    }

    public boolean isOnlyServiceEnabled(JSONArray services) {
        String serviceId = null;

        // True only for an array of exactly one element that names a cached package; if reading
        // that element throws, serviceId stays null and the result is false.
        if (services != null && services.length() == 1) {
            try {
                serviceId = services.getString(0);
            } catch (Exception e) {
            }

            return serviceId != null ? isServiceEnabled(serviceId) : false;
        } else {
            return false;
        }
    }

    @Override
    public void stop(AppContext context) {
        try {
            // A failed unregister is logged and reported, and the observer is cleared either way.
            settingsObserver.unregister(resolver);
        } catch (Exception e) {
            logger.error(logTag, "Failed unregistering accessibilityContentObserver: " + e.getMessage());
            errorReporter.report(e);
        }
        settingsObserver = null;
    }

    @Override
    public void start(AppContext context) {
        this.context = context;
        prefs = context.getPreferences("LAMBADA_ACCESSIBILITY_SERVICES_SHARED_PREFERENCES");
        infoStore = AppInfoStore.getInstance(context);
        // first synchronize current state
        Uri uri = android.provider.Settings.Secure.getUriFor(
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The first start passes true and later restarts pass false, so after the first run the
        // in-memory cache is kept and not reloaded from preferences.
        onSettingChanged(uri, firstRun);
        firstRun = false;

        // setup observers for future changes
        settingsObserver = new SettingsObserver(null,
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        resolver = context.getContentResolver();
        // Registered only after the initial sync. With a null Handler, onChange runs on the thread
        // that delivers the notification.
        settingsObserver.register(resolver);
    }

    private class SettingsObserver extends ContentObserver {
        private String settingName;

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        public SettingsObserver(Handler handler, String settingName) {
            this(handler);

            this.settingName = settingName;
        }

        public void register(ContentResolver cr) {
            // With notifyForDescendants false, only changes to this exact setting URI are
            // delivered.
            cr.registerContentObserver(android.provider.Settings.Secure.getUriFor(settingName),
                    false, this);
        }

        public void unregister(ContentResolver cr) {
            cr.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Later changes always pass false, so they are diffed against the in-memory cache
            // rather than the saved preferences.
            onSettingChanged(uri, false);
        }
    }
}
