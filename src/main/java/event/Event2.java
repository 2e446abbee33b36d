/*
 * Builds one monitoring event as two JSON maps: a payload for keys in RESERVED_KEYS and an extras
 * map for every other key. toJson serializes both together with the type code, both times, the
 * boot count and a random id. Callers fill the event through put2. The first call to toJson,
 * getPackageName or addPackageDetails moves a positional package list into the package-name key.
 * addPackageDetails then adds installer, version, cache and system-app fields once per instance,
 * under its own lock. equals and hashCode leave out the times and id, and isSameAs compares the
 * serialized forms with those fields removed.
 */
package event;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import pkginfo.InstallerInfo;

import app.lambada.DeviceMonitor;

import cloud.dralafen.CacheEntry;

import com.lantavia.lambada.cs.CleanState;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event2 {

    private static final ErrorReporter ERROR_LOG = ErrorReporter.getInstance();
    private static final Logger LOGGER = Logger.getInstance();
    private static final String TAG = LOGGER.getClassTag(Event2.class);

    /**
     * put2 stores values for these keys in payload; any other key goes to extras, which toJson
     * nests under "extras".
     */
    public static final Set<String> RESERVED_KEYS;

    static {
        RESERVED_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "id",
                "timestamp",
                "real_time",
                "boot",
                "pkn",
                "pos_pkn",
                "sys_app",
                "init_state",
                "is",
                "is_md5",
                "it",
                "ut",
                "wl",
                "md5",
                "dex",
                "certs",
                "pkn_conflict"
        )));
    }

    /**
     * toJson writes its own id, time, boot and uuid fields over any same-named values held here.
     */
    private final JSONObject payload;
    private final EventType type;

    /**
     * Wall-clock milliseconds by default, from the one-argument constructor; EventProcessor
     * compares this value against its deduplication window.
     */
    private long timestamp;
    /**
     * Elapsed milliseconds since boot by default; isWithinWindow measures with this, so changes to
     * the wall clock do not affect it.
     */
    private long realTime;
    private final String uuid;
    /**
     * Stays 0 when loadBootId fails.
     */
    private long bootId;

    private String packageName;
    private String md5;

    private boolean initState = false;

    private final JSONObject extras = new JSONObject();

    /**
     * Set only after a "pos_pkn" array was actually read, so an event without one re-checks on
     * each call.
     */
    private boolean positionalMigrated = false;
    private final Object migrateLock = new Object();

    /**
     * Set only when addPackageDetails reaches its end; early returns and JSON failures leave it
     * false, so a later call retries.
     */
    private boolean packageInfoLoaded = false;
    private final Object packageInfoLock = new Object();

    private void loadBootId() {
        try {
            DeviceMonitor deviceMonitor = DeviceMonitor.getInstance();
            this.bootId = deviceMonitor.getBootCount();
        } catch (Exception e) {
            // Reported and swallowed, so construction never fails because of the boot count.
            ERROR_LOG.report(e);
        }
    }

    private void migratePositionalPackage() {
        synchronized (migrateLock) {
            if (positionalMigrated) {
                return;
            }

            // Only acts when positional candidates exist and no explicit name has been set, so an
            // explicit name always wins.
            if (payload.has("pos_pkn")
                    && !payload.has("pkn")) {
                try {
                    JSONArray posPackageNames = payload.getJSONArray("pos_pkn");

                    int package_count = posPackageNames.length();

                    // use the first candidate; more than one marks a conflict
                    if (package_count > 0) {
                        String packageName = posPackageNames.getString(0);

                        // Goes through put2, so the packageName field is set as well as the stored
                        // key. Example: pos_pkn ["a","b"] stores "a" and sets the conflict flag;
                        // an empty array stores nothing but still marks the migration done.
                        put2(EventKey.STRING_PACKAGE_NAME, packageName);

                        if (package_count > 1) {
                            put2(EventKey.BOOLEAN_APP_PKN_CONFLICT, true);
                        }
                    }

                    positionalMigrated = true;

                } catch (JSONException ex) {
                    ERROR_LOG.report(ex);
                }
            }
        }
    }

    /**
     * Drops the wall-clock and elapsed times so two events that differ only in when they fired
     * compare equal; the per-instance "uuid" is dropped too, while "boot" stays in.
     */
    private JSONObject toComparableJson(AppContext context) {
        // toJson also runs the migration and the package lookup, so both sides of a comparison
        // carry the same enriched fields.
        JSONObject current = toJson(context);
        current.remove("timestamp");
        current.remove("real_time");
        current.remove("uuid");
        return current;
    }

    public boolean isSameAs(AppContext context, Event2 event2) {
        if (this == event2) {
            return true;
        } else if (event2 == null) {
            return false;
        } else {
            // Both forms are built with the same context, so the other event's package details are
            // loaded with that context too; DeviceMonitor.jsonEquals does the actual comparison.
            JSONObject one = toComparableJson(context);
            JSONObject two = event2.toComparableJson(context);
            return DeviceMonitor.getInstance().jsonEquals(one, two);
        }
    }

    public Event2(EventType eventType) {
        this(eventType, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    public Event2(EventType eventType, boolean initState) {
        this(eventType);
        this.initState = initState;
    }

    public Event2(EventType eventType, long timestamp, long realtime) {
        Objects.requireNonNull(eventType);
        this.payload = new JSONObject();
        this.type = eventType;
        this.timestamp = timestamp;
        this.realTime = realtime;
        // A fresh random id for each instance; equals and hashCode skip it, so it never makes two
        // events unequal.
        this.uuid = UUID.randomUUID().toString();
        loadBootId();
    }

    public Event2(EventType eventType, boolean initState, long timestamp, long realtime) {
        this(eventType, timestamp, realtime);
        this.initState = initState;
    }

    public EventType getType() {
        return type;
    }

    public JSONObject toJson(AppContext context) {
        // Migration runs before addPackageDetails because the lookup needs the package name the
        // migration may set.
        migratePositionalPackage();

        addPackageDetails(context);

        try {
            // Copies the payload through its string form, so edits to the returned object do not
            // reach the payload.
            JSONObject json = new JSONObject(payload.toString());

            json.put("extras", extras);

            // Written after the copy, so these values replace any same-named payload entries.
            json.put("id", this.type.getCode());
            json.put("timestamp", this.timestamp);
            json.put("real_time", this.realTime);
            json.put("boot", this.bootId);
            json.put("uuid", this.uuid);

            // Non-initial events leave this key out rather than writing false.
            if (this.initState) {
                json.put("init_state", true);
            }

            return json;
        } catch (JSONException e) {
            throw new IllegalStateException("invalid json??", e);
        }
    }

    public String getMd5(){
        return md5;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        Event2 event2 = (Event2) object;
        // Compares payload and extras by their serialized text and leaves out timestamp, realTime
        // and uuid, so events fired at different times can be equal; bootId does count.
        return initState == event2.initState &&
                bootId == event2.bootId &&
                type == event2.type &&
                payload.toString().equals(event2.payload.toString()) &&
                extras.toString().equals(event2.extras.toString()) &&
                Objects.equals(packageName, event2.packageName) &&
                Objects.equals(md5, event2.md5);
    }

    public String getPackageName() {
        // Runs the migration first, so a name supplied only as a positional list is returned.
        migratePositionalPackage();
        return packageName;
    }

    public String getPreviousForegroundPackage(){
        // Returns an empty string when the key is missing.
        return extras.optString(EventKey.STRING_PREVIOUS_FOREGROUND_PACKAGE_NAME.getKey(), "");
    }

    public long getRealTime(){
        return realTime;
    }

    @Override
    public int hashCode() {
        int prime = 29;

        // Folds in the type code, initState, and each value of payload (except the "timestamp" and
        // "real_time" keys) and of extras, in iteration order. Example: type code 256 with
        // initState false gives 256 + 29 = 285, then 29 * 285 + 0 = 8265 before any keys are
        // added.
        int result = type.getCode() + prime;
        result = prime * result + (initState ? 1 : 0);

        Iterator<String> iterator = payload.keys();
        while (iterator.hasNext()) {
            String s = iterator.next();
            if (!s.equals("timestamp") && !s.equals("real_time")) {
                try {
                    Object o = payload.get(s);
                    result = prime * result + o.hashCode();
                } catch (JSONException ex) {
                    // A value that cannot be read still advances the hash by the multiplier, so
                    // later values keep their weight.
                    result= prime * result;
                    ERROR_LOG.report(ex);
                }
            }
        }

        Iterator<String> iteratorExtras = extras.keys();
        while (iteratorExtras.hasNext()) {
            String key = iteratorExtras.next();
            try {
                Object value = extras.get(key);
                result = prime * result + value.hashCode();
            } catch (JSONException e) {
                result= prime * result;
                ERROR_LOG.report(e);
            }
        }

        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isInitState() {
        return initState;
    }

    /* Should only be called on UPDATE signals */
    public boolean isFromPlayStore() {
        // Every other type returns false without reading extras.
        if (type.getCode() != EventType.LMB_GLOBAL_APP_UPDATE.getCode()) {
            return false;
        }

        String installer;
        try {
            // getString throws when "source" is missing; that case is treated as not from the
            // store.
            installer = extras.getString("source");
        } catch (JSONException e) {
            return false;
        }

        return "com.android.vending".equals(installer);
    }

    /* Should only be called on UPDATE signals */
    public boolean isSystemApp() {
        if (type.getCode() != EventType.LMB_GLOBAL_APP_UPDATE.getCode()) {
            return false;
        }

        // Reads the field directly and does not run the positional migration, so a name supplied
        // only as a list gives false until something else migrates it.
        if (packageName == null) {
            return false;
        }

        DeviceMonitor deviceMonitor = DeviceMonitor.getInstance();
        return deviceMonitor.isSystemPackage(packageName);
    }

    public boolean isWithinWindow(Event2 other, long windowSize) {
        // Takes the absolute difference, so the order of the two events does not matter. Example:
        // realTimes 1000 and 4000 with a window of 5000 give 3000, which is inside the window.
        long timeDiff = Math.abs(this.realTime - other.realTime);
        return timeDiff <= windowSize;
    }

    public Event2 put(EventKey key, Object value) {
        return put2(key, value);
    }

    public Event2 put2(EventKey key, Object value) {
        // A null value is skipped without touching either map.
        if (value == null) {
            return this;
        }
        if (!key.isValidValue(value)) {
            // reported only; the value is still stored
            IllegalArgumentException exception = new IllegalArgumentException(key.name());
            ERROR_LOG.report(exception);
        }

        String jsonKey = key.getKey();
        try {
            if (RESERVED_KEYS.contains(jsonKey)) {
                payload.put(jsonKey, value);
            } else {
                extras.put(jsonKey, value);
            }

            // Mirrors the package name and md5 into fields, so the getters read them without
            // parsing JSON.
            if (EventKey.STRING_PACKAGE_NAME == key) {
                packageName = (String) value;
            }
            if (EventKey.STRING_MD5 == key) {
                md5 = (String) value;
            }
        } catch (JSONException e) {
            ERROR_LOG.report(e);
        }

        return this;
    }

    public void addPackageDetails(AppContext context) {
        // Together with packageInfoLoaded, the lock makes the lookup succeed at most once per
        // instance, even when toJson runs on several threads.
        synchronized (packageInfoLock) {
            if (packageInfoLoaded) {
                return;
            }
            String pkgName = getPackageName();
            if (pkgName == null) {
                return;
            }
            try {
                CacheEntry entry;

                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);

                    String installerName = InstallerInfo.getInstaller(pm, pkgName);

                    put2(EventKey.STRING_INSTALL_SOURCE, installerName);
                    put2(EventKey.STRING_INSTALL_SOURCE_MD5, InstallerInfo.getInstallerMd5(context, installerName));

                    put2(EventKey.LONG_INSTALL_TIME, pkgInfo.firstInstallTime);
                    put2(EventKey.LONG_UPDATE_TIME, pkgInfo.lastUpdateTime);
                    put2(EventKey.INTEGER_VER_CODE, pkgInfo.versionCode);
                    put2(EventKey.STRING_VER_NAME, pkgInfo.versionName);
                } catch (Exception ex) {
                    // A missing package is not reported on uninstall or infected-scan events.
                    // Uninstall continues to the cache lookup, while infected scan returns. For
                    // other types a missing package is reported and the method returns. Any other
                    // exception is reported and the method continues to the cache lookup.
                    if (!(ex instanceof PackageManager.NameNotFoundException)
                            || !EventType.LMB_GLOBAL_APP_UNINSTALL.equals(getType())) {

                        if (!(ex instanceof PackageManager.NameNotFoundException)
                                || !EventType.LMB_FALX_INFECTED_SCAN.equals(getType())) {
                            ERROR_LOG.report(ex);
                        }
                    }

                    if (ex instanceof PackageManager.NameNotFoundException
                            && !EventType.LMB_GLOBAL_APP_UNINSTALL.equals(getType())) {
                        return;
                    }
                }

                CleanState cs = CleanState.getInstance(context);
                entry = cs.getCacheEntry(pkgName, false);

                // Each field is added only when the cache entry carries it; a null entry adds none
                // of them.
                if (entry != null) {
                    if (entry.isPlaceholder()) {
                        put2(EventKey.BOOLEAN_APP_WHITELISTED, true);
                    }
                    if (entry.md5 != null) {
                        put2(EventKey.STRING_MD5, entry.md5);
                    }
                    if (entry.dexMd5 != null) {
                        put2(EventKey.STRING_DEX_MD5, entry.dexMd5);
                    }
                    if (entry.certs != null) {
                        put2(EventKey.ARRAY_CERTIFICATES, new JSONArray(entry.certs));
                    }
                }

                DeviceMonitor deviceMonitor = DeviceMonitor.getInstance();
                put2(EventKey.BOOLEAN_SYSTEM_APP, deviceMonitor.isSystemPackage(pkgName));

                // Reached only without an early return and without a JSONException, such as one
                // from building the certificate array.
                packageInfoLoaded = true;
            } catch (JSONException e) {
                ERROR_LOG.report(e);
            }
        }
    }
}
