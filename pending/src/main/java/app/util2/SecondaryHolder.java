/*
 * Second abstract holder subtype, which likewise only passes its object to BaseHolder's
 * constructor.
 */
package app.util2;

public abstract class SecondaryHolder<T> extends BaseHolder<T> {
    protected SecondaryHolder(T obj) {
        super(obj);
    }

}
