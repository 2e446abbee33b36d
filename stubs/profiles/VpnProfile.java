package profiles;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for OpenVPN for Android's {@code VpnProfile}: one connection profile with its uuid and version, the
 * module's options (override the mobile MTU = primary, reconnect on another network = secondary, allow the local
 * LAN = profile setting) and the split-tunnel apps and domains. Sent to the service as a Serializable extra.
 */
public class VpnProfile implements Serializable, OpenVpnProfile {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private int version;
    private boolean overrideMobileMtu;
    private boolean reconnectOnDifferentNetwork;
    private boolean allowLocalLan;
    private boolean splitTunnelEnabled;
    private final HashSet<String> splitTunnelApps = new HashSet<>();
    private final HashSet<String> splitTunnelDomains = new HashSet<>();

    public VpnProfile(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public UUID getUuid() { return uuid; }

    public String getId() { return uuid.toString(); }

    public int getVersion() { return version; }

    public void bumpVersion() { version++; }

    public void setPrimaryOption(boolean overrideMobileMtu) { this.overrideMobileMtu = overrideMobileMtu; }

    public void setSecondaryOption(boolean reconnect) { this.reconnectOnDifferentNetwork = reconnect; }

    public boolean getProfileSetting() { return allowLocalLan; }

    public void setProfileSetting(boolean allowLocalLan) { this.allowLocalLan = allowLocalLan; }

    public boolean getSplitTunnelEnabled() { return splitTunnelEnabled; }

    public void setSplitTunnelEnabled(boolean enabled) { splitTunnelEnabled = enabled; }

    public HashSet<String> getSplitTunnelApps() { return splitTunnelApps; }

    public HashSet<String> getSplitTunnelDomains() { return splitTunnelDomains; }

    @Override
    public boolean getReconnectOnDifferentNetwork() { return reconnectOnDifferentNetwork; }

    @Override
    public boolean getFirstCheck() { return overrideMobileMtu; }
}
