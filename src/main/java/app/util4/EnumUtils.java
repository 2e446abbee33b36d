package app.util4;

class EnumUtils {

    /**
     * Returns the constant named exactly as given; throws IllegalArgumentException when no
     * constant of the enum has that name.
     */
    public static Object valueOf(Class<? extends Enum<?>> type, String name) {
        // raw cast: the wildcard type does not meet the bound of Enum.valueOf
        return Enum.valueOf((Class) type, name);
    }
}
