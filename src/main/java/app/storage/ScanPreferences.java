package app.storage;

/**
 * Resource identifiers read by BdUtils.
 */
public final class ScanPreferences {
    /** True on displays at least 600dp wide. */
    public static int isTablet = R.bool.is_tablet;
}
