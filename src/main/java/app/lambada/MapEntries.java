package app.lambada;

import java.util.Map;

/**
 * Map entries for the constant tables of this package (java.util.Map.entry).
 */
final class MapEntries {
    private MapEntries() {
    }

    static <K, V> Map.Entry<K, V> entry(K key, V value) {
        return Map.entry(key, value);
    }
}
