/*
 * Abstract holder subtype that passes its object unchanged to BaseHolder's constructor.
 */
package app.util2;

public abstract class PrimaryHolder<T> extends BaseHolder<T> {
    protected PrimaryHolder(T obj) {
        super(obj);
    }
}
