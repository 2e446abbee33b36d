package vpn.wireguard;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for WireGuard's {@code com.wireguard.config.Peer} (the library's config model): the server's public
 * key, its endpoint (host:port) and the routes sent through it.
 */
public final class Peer {
    private final String publicKey;
    private final String endpoint;
    private final List<String> allowedIps;

    private Peer(Builder builder) {
        publicKey = builder.publicKey;
        endpoint = builder.endpoint;
        allowedIps = Collections.unmodifiableList(builder.allowedIps);
    }

    public String getPublicKey() { return publicKey; }

    public String getEndpoint() { return endpoint; }

    public List<String> getAllowedIps() { return allowedIps; }

    @Override
    public String toString() {
        return "[Peer]\nPublicKey = " + publicKey + "\nEndpoint = " + endpoint + "\nAllowedIPs = " + String.join(", ", allowedIps) + "\n";
    }

    public static final class Builder {
        private String publicKey;
        private String endpoint;
        private List<String> allowedIps = Collections.emptyList();

        public Builder publicKey(String key) {
            publicKey = WireGuardValues.key("Peer public key", key);
            return this;
        }

        public Builder endpoint(String value) {
            int colon = value == null ? -1 : value.lastIndexOf(':');
            if (colon <= 0) throw new ConfigBuildException("Endpoint needs host:port: " + value);
            try {
                int port = Integer.parseInt(value.substring(colon + 1));
                if (port < 1 || port > 65535) throw new ConfigBuildException("Endpoint port out of range: " + value);
            } catch (NumberFormatException e) {
                throw new ConfigBuildException("Endpoint port is not a number: " + value);
            }
            endpoint = value;
            return this;
        }

        public Builder allowedIps(String value) {
            List<String> ips = WireGuardValues.list(value);
            for (String ip : ips) WireGuardValues.cidr("AllowedIPs", ip);
            allowedIps = ips;
            return this;
        }

        public Peer build() {
            if (publicKey == null) throw new ConfigBuildException("Peer has no public key");
            return new Peer(this);
        }
    }
}
