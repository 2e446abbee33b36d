package app.engine;

/**
 * Told each time another package comes to the foreground.
 */
public interface ForegroundListener {
    void onForegroundPackageChanged(String packageName);
}
