package caching;

import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

import results.BaseResult;

/**
 * The cached results of one key, by hash: kept in memory, and stored by the subclass in the
 * cache's shared preferences (storeResult) when put.
 */
public abstract class BaseCacheEntry<R extends BaseResult> {
    private final SharedPreferences preferences;
    private final ConcurrentHashMap<Integer, R> results = new ConcurrentHashMap<>();

    protected BaseCacheEntry(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    protected abstract void storeResult(int hash, R result);

    /**
     * Keeps the result in memory without storing it again (used when loading the stored ones).
     */
    public void put(int hash, R result) {
        if (result != null) {
            results.put(hash, result);
        }
    }

    /**
     * Keeps and stores the result.
     */
    public void save(int hash, R result) {
        if (result == null) {
            return;
        }
        results.put(hash, result);
        storeResult(hash, result);
    }

    public R get(int hash) {
        return results.get(hash);
    }
}
