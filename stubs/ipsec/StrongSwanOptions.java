package ipsec;

import java.util.List;
import java.util.SortedSet;

import app.profile.ProfileConfig;

/**
 * Stand-in for strongSwan's {@code org.strongswan.android.data.VpnProfile} as the IKEv2 configuration fills it
 * (strongSwan's Android app, renamed here). The record itself is the project's copy of that class,
 * {@link ProfileConfig}, whose fields carry other names; each option here is kept in one of them:
 * username = signature, password = checksum, port = maxVersion, selected apps = tags, domains = packageList (the
 * names {@code StrongSwanConnection} sends to the service), gateway = serverId, server address = endpoint,
 * CA alias = alias, user certificate alias = tag, remote id = sourceUrl, local id = dataPath, DNS = proxyHost,
 * routes = description, MTU = priority, IKE version = minVersion, VPN type = policy, app handling = selectionMode.
 */
public class StrongSwanOptions extends ProfileConfig {

    public Integer getIkeVersion() { return getMinVersion(); }
    public void setIkeVersion(Integer version) { setMinVersion(version); }

    public String getDnsServers() { return getProxyHost(); }
    public void setDnsServers(String dns) { setProxyHost(dns); }

    public String getServerAddress() { return getEndpoint(); }
    public void setServerAddress(String address) { setEndpoint(address); }

    public String getGateway() { return getServerId(); }
    public void setGateway(String gateway) { setServerId(gateway); }

    public String getUsername() { return getSignature(); }
    public void setUsername(String username) { setSignature(username); }

    public String getPassword() { return getChecksum(); }
    public void setPassword(String password) { setChecksum(password); }

    public String getCaCertificateAlias() { return getAlias(); }
    public void setCaCertificateAlias(String alias) { setAlias(alias); }

    public String getUserCertificateAlias() { return getTag(); }
    public void setUserCertificateAlias(String alias) { setTag(alias); }

    public String getRemoteId() { return getSourceUrl(); }
    public void setRemoteId(String id) { setSourceUrl(id); }

    public String getLocalId() { return getDataPath(); }
    public void setLocalId(String id) { setDataPath(id); }

    public Integer getMtu() { return getPriority(); }
    public void setMtu(Integer mtu) { setPriority(mtu); }

    public Integer getPort() { return getMaxVersion(); }
    public void setPort(Integer port) { setMaxVersion(port); }

    /** strongSwan's handling of the selected apps, kept as the record's selection mode of the same name. */
    public enum AppSelectionMode { SELECTED_APPS_DISABLE, SELECTED_APPS_EXCLUDE, SELECTED_APPS_ONLY }

    public AppSelectionMode getSplitTunnelingAppSelectionMode() {
        return AppSelectionMode.valueOf(getSelectionMode().name());
    }

    public void setSplitTunnelingAppSelectionMode(AppSelectionMode mode) {
        setSelectionMode(ProfileConfig.AppSelectionMode.valueOf(mode.name()));
    }

    public IkeAuthType getVpnType() { return getPolicy(); }
    public void setVpnType(IkeAuthType type) { setPolicy(type); }

    public String getRoutes() { return getDescription(); }
    public void setRoutes(String routes) { setDescription(routes); }

    public SortedSet<String> getSplitTunneling() { return getTagSet(); }
    public void setSplitTunneling(SortedSet<String> apps) { setTagSet(apps); }

    public List<String> getDomains() { return getPackageEntries(); }
    public void setDomains(List<String> domains) { setPackageList(domains); }
}
