package rcs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The messaging (RCS) apps whose notifications the scam-alert notification sensor reads, as the
 * cloud's control stage sends them ("rcs_h" reports which list is in use).
 */
public final class RcsAppsManager {
    private static final RcsAppsManager instance = new RcsAppsManager();

    private volatile Set<String> apps = Collections.emptySet();

    private RcsAppsManager() {
    }

    public static RcsAppsManager getInstance() {
        return instance;
    }

    public void setApps(Set<String> apps) {
        this.apps = apps != null ? Collections.unmodifiableSet(new HashSet<>(apps)) : Collections.<String>emptySet();
    }

    public boolean isAllowed(String packageName) {
        return apps.contains(packageName);
    }

    /** A hash of the current list, so the cloud can tell whether the device has its latest list. */
    public int getAppsHash() {
        return apps.hashCode();
    }
}
