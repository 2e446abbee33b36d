package app.policy;

import reporting.ErrorReporter;

import app.lambada.LinkExtractor;

import event.EventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A set of integer levels matched against EventType codes; duplicates collapse.
 */
public class ActivationState {
    private static final ErrorReporter logger = ErrorReporter.getInstance();

    private final HashSet<Integer> levels;
    // a single level 0 matches every event
    private final boolean matchesAll;

    private Long cachedHash = null;

    private ActivationState(JSONArray levels) {
        this.levels = new HashSet<>();
        int length = levels.length();
        for (int i = 0; i < length; i++) {
            try {
                // Entries that are not integers are reported and skipped instead of failing the
                // whole array.
                this.levels.add(levels.getInt(i));
            } catch (JSONException err) {
                logger.report(err);
            }
        }
        // Example: [0] matches everything, while [0, 3] matches only codes 0 and 3.
        matchesAll = (this.levels.size() == 1 && this.levels.contains(0));
    }

    /**
     * Sorting makes the hash independent of input order: [3,1] and [1,3] both hash "1,3". An empty
     * set hashes to 0.
     */
    private long computeHash() {
        List<Integer> sorted = new ArrayList<>(this.levels);
        Collections.sort(sorted);

        if (sorted.size() == 0) return 0;

        StringBuilder builder = new StringBuilder();
        for (Iterator<Integer> iterator = sorted.iterator(); iterator.hasNext(); ) {
            Integer next = iterator.next();
            builder.append(next.toString());
            if (iterator.hasNext()) {
                builder.append(",");
            }
        }
        return LinkExtractor.computeChecksum(builder.toString());
    }

    public static ActivationState empty() {
        return new ActivationState(new JSONArray());
    }

    public static ActivationState fromJson(JSONArray levels) {
        return new ActivationState(Objects.requireNonNull(levels));
    }

    public static ActivationState parse(String json) {
        if (json == null) return empty();
        try {
            return fromJson(new JSONArray(json));
        } catch (JSONException err) {
            logger.report(err);
            return empty();
        }
    }

    /**
     * Returns a new set; the input collection is not modified.
     */
    public Set<EventType> filter(Collection<EventType> events) {
        Set<EventType> filtered = new HashSet<>();
        if (matchesAll) {
            filtered.addAll(events);
            return filtered;
        }
        for (EventType event : events) {
            if (levels.contains(event.getCode())) filtered.add(event);
        }
        return filtered;
    }

    /**
     * Cached lazily; safe to cache because levels never change after construction.
     */
    public long getHash() {
        if (cachedHash == null) cachedHash = computeHash();
        return cachedHash;
    }

    public boolean isEmpty() {
        return this.levels.size() == 0;
    }

    public boolean matches(EventType event) {
        if (matchesAll) return true;
        return levels.contains(event.getCode());
    }
}
