/*
 * Adds a hash index from key to node over the linked map, so findNode, contains, getEntry and
 * remove look keys up directly instead of walking the list.
 */
package util.linkedmap;

import java.util.HashMap;
import java.util.Map.Entry;

public class IndexedLinkedMap<K,V> extends LinkedEntryMap<K,V> {
    private final HashMap<K, Node<K,V>> index = new HashMap<>();
    @Override
    protected Node<K,V> findNode(K k) {
        return index.get(k);
    }
    public boolean contains(K k){
        return index.containsKey(k);
    }

    @Override
    public V put(K k, V v) {
        Node<K,V> node = findNode(k);

        // An existing key keeps its first value: put returns that value and stores nothing.
        if(node != null)
            return node.value;

        index.put(k, append(k, v));
        return null;
    }

    @Override
    public V remove(K k) {
        V val = super.remove(k);
        index.remove(k);
        return val;
    }

    public Entry<K,V> getEntry(K k) {
        return contains(k) ? index.get(k) : null;
    }

}
