package app.applock;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;

/**
 * <p>
 * An HashSet with the difference that item expires after a customizable
 * amount of time.
 */
public class ExpiringSet<E> extends HashSet<E> {
    /**
     * Insertion time per element on the elapsedRealtime clock, so wall-clock changes do not
     * shorten or extend expiry.
     */
    HashMap<E, Long> timestamps = new HashMap<>();

    long expiryMillis;

    public ExpiringSet(long expiryTimeMillis) {
        this.expiryMillis = expiryTimeMillis;
    }

    @Override
    public boolean add(E object) {
        // A live element keeps its first timestamp. An expired one is dropped by contains and
        // added again with a fresh time.
        if (contains(object)) {
            return false;
        }

        super.add(object);
        timestamps.put(object, SystemClock.elapsedRealtime());
        return true;
    }

    /**
     * <p>
     * If an object is in the set,
     * but it has reached its expiry time,
     * it gets removed.
     *
     * @param object Object to be searched.
     * @return Returns true if the object is in set and not expired, false otherwise.
     */
    @Override
    public boolean contains(Object object) {
        if (super.contains(object)) {
            // Expired elements are removed lazily here only. size() and iteration still include
            // them until they are checked.
            long timePassed = SystemClock.elapsedRealtime() - timestamps.get(object);
            if (timePassed < expiryMillis) {
                return true;
            } else {
                super.remove(object);
                timestamps.remove(object);
            }
        }
        return false;
    }
}
