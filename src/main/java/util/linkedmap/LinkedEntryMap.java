/*
 * Stores entries in a doubly linked chain from head to tail with a running count. New entries are
 * only added at the tail, and the value of an existing key is never replaced. Every iterator
 * registers in a weak map when it is created, and remove notifies each one before unlinking a
 * node, so their cursors step around the removed node. iterator and safeIterator walk from head to
 * tail, and descendingIterator walks from tail to head.
 */
package util.linkedmap;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

/**
 * Linked container of key/value entries:
 * <ul>
 *     <li>The elements are stored in a linked structure, so their order is the insertion order.</li>
 *     <li>It can be traversed in reverse order.</li>
 *     <li>Its iterators keep working when entries are removed during iteration.</li>
 * </ul>
 */
public class LinkedEntryMap <K,V> implements Iterable<Entry<K, V>> {

    /**
     * Entries are immutable: setValue throws, and equality and hash both combine key and value.
     */
    static class Node<K,V> implements Entry<K, V> {
        final K key;
        final V value;
        Node<K,V> next, prev;
        Node(K key, V value) {
            this.key = key; this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof Node<?,?>)) return false;
            Node<?,?> e = (Node<?,?>) obj;
            return key.equals(e.key) && value.equals(e.value);
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    Node<K,V> head;
    private Node<K,V> tail;

    private int count = 0;

    /**
     * Walks from cursor to end inclusive, stepping with nextOf. prevOf steps the other way and is
     * used to pull end back when end itself is removed.
     */
    private abstract static class NodeIterator<K,V> extends RemovalListener<K,V> implements Iterator<Entry<K,V>> {
        Node<K,V> end, cursor;
        abstract Node<K,V> prevOf(Node<K,V> node);
        abstract Node<K,V> nextOf(Node<K,V> node);
        NodeIterator(Node<K,V> start, Node<K,V> end) {
            this.end = end;
            cursor = start;
        }
        private Node<K,V> advance() {
            // Returns null once the cursor has reached end, which ends the iteration. For example,
            // with one entry, start and end are the same node, so the first next returns it and
            // hasNext then turns false.
            return cursor == end || end == null ? null : nextOf(cursor);
        }

        @Override
        public void onRemove(Node<K, V> node) {
            if(end == node && node == cursor) {
                cursor = end = null;
            }
            if(end == node) {
               end = prevOf(end);
            }
            if(cursor == node) {
                cursor = advance();
            }
        }

        @Override
        public Entry<K, V> next() {
            Node<K,V> current = cursor;
            cursor = advance();

            return current;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }
    }

    static class ReverseIterator<K, V> extends NodeIterator<K,V> {
        ReverseIterator(Node<K,V> start, Node<K,V> end) {
            super(start, end);
        }

        @Override
        Node<K, V> prevOf(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> nextOf(Node<K, V> node) {
            return node.next;
        }
    }

    private static class ForwardIterator<K, V> extends NodeIterator<K,V> {
        ForwardIterator(Node<K, V> start, Node<K, V> end) {
            super(start, end);
        }

        @Override
        Node<K, V> prevOf(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> nextOf(Node<K, V> node) {
            return node.prev;
        }
    }

    /**
     * Starts at tail and follows prev links down to head.
     */
    public Iterator<Entry<K,V>> descendingIterator() {
        Iterator<Entry<K,V>> it = new ForwardIterator<>(tail, head);
        iterators.put((RemovalListener<K, V>) it, false);
        return it;
    }

    public Entry<K,V> first() {
        return head;
    }

    /**
     * Scans linearly from head, comparing keys with equals, and returns null when no key matches.
     */
    protected Node<K,V> findNode(K k) {
        Node<K,V> cur = head;
        while (cur != null && !cur.key.equals(k))
            cur = cur.next;

        return cur;
    }

    public SafeIterator safeIterator() {
        SafeIterator it = new SafeIterator();
        iterators.put(it, false);
        return it;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;

        if(!(obj instanceof LinkedEntryMap))
            return false;

        LinkedEntryMap<?,?> map = (LinkedEntryMap<?,?>) obj;

        // Sizes are compared first, then entries are matched pairwise in order, so the same
        // entries in a different order are not equal.
        if(size() != map.size())
            return false;

        Iterator<Entry<K,V>> it1 = iterator();
        Iterator<?> it2 = map.iterator();

        for( ; it1.hasNext() && it2.hasNext(); ) {
            Entry<K,V> o1 = it1.next();
            Object o2 = it2.next();
            if(o1 == null && o2 != null || o1 != null && !o1.equals(o2))
                return false;
        }

        return !(it1.hasNext() || it2.hasNext());
    }

    public Entry<K,V> last() {
        return tail;
    }

    /**
     * Links a new node after tail and counts it without checking for duplicates; put does that
     * check first.
     */
    Node<K,V> append(K key, V value) {
        Node<K, V> node = new Node<>(key, value);
        count++;
        if(tail == null) { // the container is empty
            head = node;
        } else {
            tail.next = node;
            node.prev = tail;
        }
        tail = node;

        return node;
    }

    public static abstract class RemovalListener<K,V> {
        abstract void onRemove(Node<K,V> node);
    }

    /**
     * Weak keys let iterators that are no longer referenced drop out of removal notification; the
     * Boolean values are never read.
     */
    private final WeakHashMap<RemovalListener<K,V>, Boolean> iterators = new WeakHashMap<>();

    @Override
    public int hashCode() {
        int h = 0;
        // Summing the entry hashes makes the result independent of order.
        for (Entry<K,V> entry : this)
            h += entry.hashCode();
        return h;
    }

    @Override
    public Iterator<Entry<K,V>> iterator() {
        Iterator<Entry<K,V>> it = new ReverseIterator<>(head, tail);
        iterators.put((RemovalListener<K, V>) it, false);
        return it;
    }

    /**
     * Returns the value already stored for k without changing it, or null after appending a new
     * entry.
     */
    public V put(K k, V v) {
        Node<K,V> node = findNode(k);

        if(node != null)
            return node.value;

        append(k, v);
        return null;
    }

    public V remove(K k) {
        Node<K,V> node = findNode(k);
        if(node == null)
            return null;
        count--;
        // The listeners must run before the links change, because they read the removed node's
        // prev and next.
        if(!iterators.isEmpty())
            for(RemovalListener<K,V> it : iterators.keySet())
                it.onRemove(node);

        Node<K,V> p = node.prev, n = node.next;
        if(p != null)
            p.next = n;
        else
            head = n;

        if((n = node.next) != null)
            n.prev = p;
        else
            tail = p;

        node.next = node.prev = null;

        return node.value;

    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for(Iterator<Entry<K, V>> iterator = iterator(); iterator.hasNext(); ) {
            builder.append(iterator.next().toString());
            if(iterator.hasNext())
                builder.append(", ");
        }

        return builder.append("]").toString();
    }

    /**
     * Fail-safe iterator
     */
    public class SafeIterator extends RemovalListener<K,V> implements Iterator<Entry<K,V>> {
        /**
         * current is the last node returned, and atStart means the next call begins from whatever
         * node is head at that moment.
         */
        private Node<K, V> current;
        private boolean atStart = true;

        SafeIterator() {
        }

        @Override
        void onRemove(Node<K, V> node) {
            // Stepping back to the previous node lets next follow that node's updated next link.
            // For example, after B is returned from A,B,C, removing B makes next return C.
            // Removing the head sends the iterator back to its start.
            if(node == current) {
                current = current.prev;
                atStart = current == null;
            }
        }
        @Override
        public Entry<K, V> next() {
            if(atStart) {
                atStart = false;
                current = head;
            } else
                current = current != null ? current.next : null;
            // Past the end, next returns null rather than throwing.
            return current;
        }

        @Override
        public boolean hasNext() {
            return atStart ? head != null : current != null && current.next != null;
        }
    }
}
