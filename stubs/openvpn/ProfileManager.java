package openvpn;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import profiles.VpnProfile;

/**
 * Stand-in for OpenVPN for Android's {@code ProfileManager}: the saved profiles by id (in memory here), the
 * temporary profile a client starts, and the profile of the running connection.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile temporaryProfile;
    private static VpnProfile connectedProfile;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public synchronized VpnProfile getProfileById(String id) {
        return profiles.get(id);
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getId(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getId());
        if (connectedProfile == profile) connectedProfile = null;
    }

    public static synchronized void setTemporaryProfile(Context context, VpnProfile profile) {
        temporaryProfile = profile;
    }

    /** The profile of the given uuid: the temporary one or a saved one. */
    public static synchronized VpnProfile get(Context context, String uuid) {
        if (temporaryProfile != null && temporaryProfile.getId().equals(uuid)) return temporaryProfile;
        return getInstance(context).getProfileById(uuid);
    }

    public static synchronized void setConnectedVpnProfile(Context context, VpnProfile profile) {
        connectedProfile = profile;
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }

    public static synchronized VpnProfile getLastConnectedVpn() {
        return connectedProfile;
    }
}
