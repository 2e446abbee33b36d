package app.locale3;

/**
 * Holds a no-op method that is called after each LanguageRangeFactory.createLanguageRange usage.
 */
public final class  LocaleHelper {

    /**
     * Does nothing.
     */
    public static void noop() {
    }
}
