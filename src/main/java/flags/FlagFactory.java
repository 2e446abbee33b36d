package flags;

import javax.annotation.concurrent.GuardedBy;

public abstract class FlagFactory {
    @GuardedBy("SdkFlagFactory.class")
    private static FlagFactory instance;

    public abstract Flag<Boolean> createBooleanFlag(String name, boolean defaultValue);

    /**
     * Synchronized so concurrent first calls create only one factory.
     */
    public static synchronized FlagFactory getInstance() {
        if (instance == null) {
            // The only instance ever created is the constant factory.
            instance = new ConstantFlagFactory();
        }
        return instance;
    }
}
