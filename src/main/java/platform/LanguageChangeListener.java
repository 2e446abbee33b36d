package platform;

/**
 * Told the new device language when the locale changes.
 */
public interface LanguageChangeListener {
    void onChanged(String language);
}
