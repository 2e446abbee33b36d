package flags;

/**
 * Source of a value of type T.
 */
public interface Flag<T> {
    T get();
}
