package results;

import org.joda.time.DateTimeUtils;

/**
 * A cloud answer that may be cached: whether it is silent (not to be shown to the user) and how
 * many seconds it stays valid from the moment it was made.
 */
public abstract class BaseResult {
    private final boolean silent;
    private final int ttl;
    private final long createdAt;

    protected BaseResult(boolean silent, int ttlSeconds) {
        this.silent = silent;
        this.ttl = ttlSeconds;
        this.createdAt = DateTimeUtils.currentTimeMillis();
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Time to live in seconds.
     */
    public int getTtl() {
        return ttl;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isExpired() {
        return DateTimeUtils.currentTimeMillis() - createdAt >= ttl * 1000L;
    }
}
