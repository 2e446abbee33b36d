/*
 * Persists ScanResult2 values per entry key in a SharedPreferences file named "gplay_scan_cache",
 * through one shared instance. Each preference key holds a string set whose members are JSON
 * objects with a "hash" and a "result". loadAll rebuilds the in-memory HashEntry objects from
 * these when the cache is constructed, and HashEntry.storeResult writes them back. Lookups go
 * through loadEntry, which finds the HashEntry filed under ScanEntry.getKey().
 */
package app.scan3;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import core.AppContext;
import reporting.ErrorReporter;
import app.platform.Logger;
import caching.BaseCache;
import caching.BaseCacheEntry;

public class ScanCache extends BaseCache<ScanResult2, ScanEntry, ScanCache.HashEntry> {

    private static ScanCache instance;

    private static final Logger sdkInfo = Logger.getInstance();
    private static final String TAG = sdkInfo.getClassTag(ScanCache.class);
    private static final ErrorReporter LOG = ErrorReporter.getInstance();

    private ScanCache(AppContext ctx) {
        super(ctx, "gplay_scan_cache");
        loadAll();
    }

    /**
     * Synchronized so that concurrent first calls create only one cache; later calls ignore ctx
     * and return the first instance.
     */
    public static synchronized ScanCache getInstance(AppContext ctx) {
        if (instance == null) {
            instance = new ScanCache(ctx);
        }
        return instance;
    }


    @Override
    protected HashEntry createEntry(String key) {
        return addEntry(key, new HashEntry(key, getPreferences()));
    }

    @Override
    protected HashEntry loadEntry(ScanEntry entry) {
        return findEntry(entry.getKey());
    }

    protected void loadAll() {
        Map<String, ?> all = getPreferences().getAll();
        if (all == null) {
            return;
        }
        for (String key : all.keySet()) {
            // The stored set is copied before use, and keys with an empty set are skipped, so no
            // empty entry is created.
            HashSet<String> values = new HashSet(getPreferences().getStringSet(key, new HashSet<>()));
            if (values.size() == 0) {
                continue;
            }

            HashEntry entry = createEntry(key);
            for (String value : values) {
                try {
                    JSONObject json = new JSONObject(value);
                    // A value without "hash" gets hash 0 from optInt. A value that fails to parse,
                    // or has no "result" object, is reported and skipped while the rest of the set
                    // still loads.
                    entry.put(
                            json.optInt("hash"),
                            ScanResult2.fromJson(json.getJSONObject("result")));
                } catch (JSONException e) {
                    LOG.report(e);
                }
            }
        }

    }

    static final class HashEntry extends BaseCacheEntry<ScanResult2> {
        private final String key;

        private HashEntry(String key, SharedPreferences pref) {
            super(pref);
            this.key = Objects.requireNonNull(key);
        }

        @Override
        protected void storeResult(int hash, ScanResult2 result) {
            // Read, copy, add, then write back. A stored result replaces any earlier one with the
            // same hash.
            HashSet<String> curr = new HashSet<>(getPreferences().getStringSet(key, new HashSet<>()));

            JSONObject json = new JSONObject();
            try {
                json.put("hash", hash);
                json.put("result", result.toJson());
            } catch (JSONException e) {
                LOG.report(e);
                // If the new value cannot be built, the stored set is left unchanged.
                return;
            }

            // Existing members are parsed only to compare their hash. For example, if hash 7 is
            // already stored, that member is removed here before the new hash-7 value is added,
            // leaving one.
            for (Iterator<String> it = curr.iterator(); it.hasNext(); ) {
                try {
                    if (new JSONObject(it.next()).optInt("hash") == hash)
                        it.remove();
                } catch (JSONException e) {
                    // Malformed values are left as they are.
                }
            }
            curr.add(json.toString());
            // apply commits the edit in the background, so the caller does not wait for the disk
            // write.
            getPreferences().edit().putStringSet(key, curr).apply();
        }
    }
}
