package flags;

/**
 * Factory whose boolean flags are always true, whatever name or default is given.
 */
final class ConstantFlagFactory extends FlagFactory {
    @Override
    public final Flag<Boolean> createBooleanFlag(String name, boolean defaultValue) {
        return new ConstantFlag<>(Boolean.TRUE);
    }
}
