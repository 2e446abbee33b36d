package flags;

/**
 * Flag that returns the value fixed at construction.
 */
final class ConstantFlag<T> implements Flag<T> {
    private final T value;

    ConstantFlag(T value) {
        this.value = value;
    }

    @Override
    public final T get() {
        return value;
    }
}
