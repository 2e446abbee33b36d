package caching;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

import entries.BaseEntry;
import results.BaseResult;

/**
 * Cache of cloud results for entries, persisted in the named shared preferences: one cache entry
 * per entry key, each holding results by the entry's hash. Expired results are not returned.
 */
public abstract class BaseCache<R extends BaseResult, E extends BaseEntry, H extends BaseCacheEntry<R>> {
    private final SharedPreferences preferences;
    private final ConcurrentHashMap<String, H> entries = new ConcurrentHashMap<>();

    protected BaseCache(Context context, String preferencesName) {
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Makes (and registers with addEntry) the cache entry of a key.
     */
    protected abstract H createEntry(String key);

    /**
     * The cache entry of an entry, null when there is none.
     */
    protected abstract H loadEntry(E entry);

    protected H addEntry(String key, H cacheEntry) {
        entries.put(key, cacheEntry);
        return cacheEntry;
    }

    protected H findEntry(String key) {
        return key == null ? null : entries.get(key);
    }

    protected void removeEntry(String key) {
        if (key == null) {
            return;
        }
        entries.remove(key);
        preferences.edit().remove(key).apply();
    }

    /**
     * Forgets every cached result, in memory and stored.
     */
    public void clear() {
        entries.clear();
        preferences.edit().clear().apply();
    }

    /**
     * The cached, unexpired result of the entry; null when there is none.
     */
    public R getCachedResult(E entry) {
        H cacheEntry = loadEntry(entry);
        if (cacheEntry == null) {
            return null;
        }
        R result = cacheEntry.get(entry.hashCode());
        return result == null || result.isExpired() ? null : result;
    }

    public void cacheResult(E entry, R result) {
        if (entry == null || result == null) {
            return;
        }
        H cacheEntry = loadEntry(entry);
        if (cacheEntry == null) {
            cacheEntry = createEntry(entry.getKey());
        }
        cacheEntry.save(entry.hashCode(), result);
    }
}
