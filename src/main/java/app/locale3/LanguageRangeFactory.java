package app.locale3;

import java.util.Locale;

/**
 * Wrapper for creating Locale.LanguageRange instances.
 * Callers guard its use with an API level check (Build.VERSION.SDK_INT >= 26).
 */
public final class LanguageRangeFactory {

    /**
     * Throws IllegalArgumentException when the range is not well-formed.
     */
    public static Locale.LanguageRange createLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }
}
