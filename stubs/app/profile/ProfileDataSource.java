package app.profile;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for strongSwan's {@code org.strongswan.android.data.VpnProfileDataSource} (strongSwan's Android app,
 * renamed here; the real one is an SQLite table): the profiles the app hands to charon, kept in memory by uuid and
 * shared by every instance in the process. Reads and writes need {@link #open()} first.
 */
public class ProfileDataSource {
    private static final Map<UUID, ProfileConfig> PROFILES = new LinkedHashMap<>();

    private boolean open;

    public ProfileDataSource(Context context) {
    }

    public ProfileDataSource open() {
        open = true;
        return this;
    }

    public void close() {
        open = false;
    }

    public ProfileConfig findByUuid(UUID uuid) {
        checkOpen();
        synchronized (PROFILES) {
            ProfileConfig profile = PROFILES.get(uuid);
            return profile == null ? null : profile.clone();
        }
    }

    public ProfileConfig insert(ProfileConfig profile) {
        checkOpen();
        synchronized (PROFILES) {
            if (PROFILES.containsKey(profile.getUuid())) return null;
            PROFILES.put(profile.getUuid(), profile.clone());
            return profile;
        }
    }

    public boolean update(ProfileConfig profile) {
        checkOpen();
        synchronized (PROFILES) {
            if (!PROFILES.containsKey(profile.getUuid())) return false;
            PROFILES.put(profile.getUuid(), profile.clone());
            return true;
        }
    }

    public boolean delete(ProfileConfig profile) {
        checkOpen();
        synchronized (PROFILES) {
            return PROFILES.remove(profile.getUuid()) != null;
        }
    }

    private void checkOpen() {
        if (!open) throw new IllegalStateException("data source is not open");
    }
}
