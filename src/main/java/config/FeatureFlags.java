package config;

/**
 * Build-time switches of the behaviour-monitoring clouds. The backup channel sends requests as
 * application/json rather than as a byte stream.
 */
public final class FeatureFlags {
    private static volatile boolean backupEnabled = true;

    private FeatureFlags() {
    }

    public static boolean isBackupEnabled() {
        return backupEnabled;
    }
}
