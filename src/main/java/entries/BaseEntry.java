package entries;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;

import results.BaseResult;

/**
 * An item sent to a cloud for a verdict: when it happened (wall clock and elapsed real time), its
 * JSON form, and, once a result was applied, that result's silence and time to live. Entries are
 * cached under getKey().
 */
public abstract class BaseEntry {
    private final long timestamp;
    private final long realTime;
    private final JSONObject json;
    private boolean silent = false;
    private int ttl = 0;
    private long resultTime = 0;

    protected BaseEntry(long timestamp, long realTime, JSONObject json) {
        this.timestamp = timestamp;
        this.realTime = realTime;
        this.json = json;
    }

    public abstract String getKey();

    public long getTimestamp() {
        return timestamp;
    }

    public long getRealTime() {
        return realTime;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Adds a field to the JSON form; a null value leaves it out.
     */
    protected void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (org.json.JSONException ignored) {
        }
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Time to live in seconds of the applied result, 0 before one was applied.
     */
    public int getTtl() {
        return ttl;
    }

    public long getResultTime() {
        return resultTime;
    }

    protected void applyBaseResult(BaseResult result) {
        if (result == null) {
            return;
        }
        this.silent = result.isSilent();
        this.ttl = result.getTtl();
        this.resultTime = DateTimeUtils.currentTimeMillis();
    }
}
