/*
 * Keeps one bucket of control responses per app package, each response keyed by an integer hash.
 * Each bucket is mirrored in shared preferences as a string set of JSON records of the form
 * {"hash": int, "result": object}, stored under the package name. The single instance loads every
 * stored set when it is created, and storeResult rewrites a bucket's whole set each time it adds a
 * record.
 */
package scan.cache;

import reporting.ErrorReporter;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.platform.Logger;
import caching.BaseCache;
import caching.BaseCacheEntry;
import core.AppContext;
import app.control.response.ControlResponse;
import apps.InstalledApp;

/**
 * Caches control responses per app package, persisted as JSON strings in shared preferences.
 */
public class ScanCache extends BaseCache<ControlResponse, InstalledApp, ScanCache.HashSetBucket> {
    private static final ErrorReporter logger = ErrorReporter.getInstance();
    private final static Logger encoder = Logger.getInstance();
    private final static String TAG = encoder.tagFor(ScanCache.class);

    private static ScanCache instance = null;


    /**
     * This is a synchronized lazy singleton: only the first call's appContext is used, and later
     * arguments are ignored.
     */
    public static synchronized ScanCache getInstance(AppContext appContext) {
        if (instance == null)
            instance = new ScanCache(appContext);
        return instance;
    }

    /**
     * The superclass receives the preferences name, and loadEntries then fills the cache from
     * those preferences before the instance is returned.
     */
    private ScanCache(AppContext appContext) {
        super(appContext, "bx_scan_cache");

        loadEntries();
    }

    @Override
    protected HashSetBucket createEntry(String key) {
        return addEntry(key, new HashSetBucket(key, getPreferences()));

    }

    public void evict(String hash) {
        removeEntry(hash);
    }

    @Override
    protected HashSetBucket loadEntry(InstalledApp app) {
        // Buckets are found by package name, the same key used for the preference entry in
        // loadEntries and storeResult.
        return findEntry(app.getPackageName());
    }

    protected void loadEntries() {
        Map<String, ?> records = getPreferences().getAll();
        if (records == null)
            return;

        for (String appPackage : records.keySet()) {
            HashSet<String> hashSet = new HashSet<>(getPreferences().getStringSet(appPackage, new HashSet<>()));
            // Packages with no stored records get no bucket.
            if (hashSet.size() == 0)
                continue;
            BaseCacheEntry<ControlResponse> appCache = createEntry(appPackage);
            for (String set : hashSet) {
                try {
                    JSONObject data = new JSONObject(set);
                    // A record without "hash" loads under hash 0. One without a "result" object
                    // throws and is reported and skipped, while the package's other records still
                    // load.
                    appCache.put(data.optInt("hash"), ControlResponse.fromJson(data.getJSONObject("result")));
                } catch (JSONException e) {
                    logger.report(e);
                }
            }
        }
    }

    final static class HashSetBucket extends BaseCacheEntry<ControlResponse> {
        private final String key;

        private HashSetBucket(String key, SharedPreferences prefs) {
            super(prefs);
            this.key = Objects.requireNonNull(key);
        }

        /**
         * Builds a new set instead of changing the one returned. Any earlier record with the same
         * hash is replaced by the new one. If JSON building fails, nothing is written.
         */
        @Override
        protected void storeResult(int fileHash, ControlResponse scanResult) {
            Set<String> cache = new HashSet<>(getPreferences().getStringSet(key, new HashSet<>()));
            JSONObject value = new JSONObject();
            try {
                value.put("hash", fileHash);
                value.put("result", scanResult.toJson());
            } catch (JSONException e) {
                logger.report(e);
                return;
            }
            for (Iterator<String> it = cache.iterator(); it.hasNext(); ) {
                try {
                    // Records missing "hash" read as 0, so storing fileHash 0 also drops them. For
                    // example, with records for hashes 5 and 7, storing 5 leaves the 7 record plus
                    // the new 5 record.
                    if (new JSONObject(it.next()).optInt("hash") == fileHash)
                        it.remove();
                } catch (JSONException e) {
                    // Malformed records are left as they are.
                }
            }
            cache.add(value.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            getPreferences().edit().putStringSet(key, cache).apply();
        }
    }
}
