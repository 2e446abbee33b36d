package app.util4;

import functions.Selector;

import java.util.Comparator;

/**
 * Turns a Selector into a raw Comparator so it can be passed to sorting APIs.
 */
class ComparatorAdapter implements Comparator {
    private final Selector delegate;

    public ComparatorAdapter(Selector delegate) {
        this.delegate = delegate;
    }

    @Override
    public int compare(Object o, Object o2) {
        return ComparatorUtils.compare(delegate, o, o2);
    }
}
