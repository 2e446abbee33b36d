package vpn.wireguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for WireGuard's {@code com.wireguard.config.Interface} (the library's config model): the device's
 * tunnel address, private key, DNS servers and the apps the tunnel is limited to.
 */
public final class ClientInterface {
    private final List<String> addresses;
    private final String privateKey;
    private final List<String> dnsServers;
    private final List<String> allowedApps;

    private ClientInterface(Builder builder) {
        addresses = Collections.unmodifiableList(builder.addresses);
        privateKey = builder.privateKey;
        dnsServers = Collections.unmodifiableList(builder.dnsServers);
        allowedApps = Collections.unmodifiableList(builder.allowedApps);
    }

    public List<String> getAddresses() { return addresses; }

    public String getPrivateKey() { return privateKey; }

    public List<String> getDnsServers() { return dnsServers; }

    public List<String> getAllowedApps() { return allowedApps; }

    @Override
    public String toString() {
        // The private key stays out of logs.
        return "[Interface]\nAddress = " + String.join(", ", addresses) + "\nDNS = " + String.join(", ", dnsServers) + "\n";
    }

    public static final class Builder {
        private List<String> addresses = new ArrayList<>();
        private String privateKey;
        private List<String> dnsServers = new ArrayList<>();
        private List<String> allowedApps = new ArrayList<>();

        public Builder address(String value) {
            List<String> list = WireGuardValues.list(value);
            for (String address : list) WireGuardValues.cidr("Address", address);
            addresses = list;
            return this;
        }

        public Builder privateKey(String key) {
            privateKey = WireGuardValues.key("Interface private key", key);
            return this;
        }

        public Builder dns(String value) {
            List<String> list = WireGuardValues.list(value);
            for (String dns : list) WireGuardValues.ipLiteral("DNS", dns);
            dnsServers = list;
            return this;
        }

        public Builder allowedApps(List<String> apps) {
            allowedApps = apps == null ? new ArrayList<>() : new ArrayList<>(apps);
            return this;
        }

        public ClientInterface build() {
            if (privateKey == null) throw new ConfigBuildException("Interface has no private key");
            if (addresses.isEmpty()) throw new ConfigBuildException("Interface has no address");
            return new ClientInterface(this);
        }
    }
}
