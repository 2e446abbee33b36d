package app.lambada;

import java.util.Map;

/**
 * Builds the unmodifiable constant maps of this package from their entries
 * (java.util.Map.ofEntries: no null and no repeated keys).
 */
final class MapBuilder {
    private MapBuilder() {
    }

    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> ofEntries(Map.Entry<? extends K, ? extends V>[] entries) {
        return Map.ofEntries(entries);
    }
}
