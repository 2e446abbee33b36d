package config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vpn.wireguard.ClientInterface;
import vpn.wireguard.ConfigBuildException;
import vpn.wireguard.Peer;

/**
 * Stand-in for WireGuard's {@code com.wireguard.config.Config} (the library's config model): one interface, its
 * peers and the domains kept out of the tunnel.
 */
public final class Config {
    private final ClientInterface clientInterface;
    private final List<Peer> peers;
    private final List<String> domains;

    private Config(Builder builder) {
        clientInterface = builder.clientInterface;
        peers = Collections.unmodifiableList(builder.peers);
        domains = Collections.unmodifiableList(builder.domains);
    }

    public ClientInterface getInterface() { return clientInterface; }

    public List<Peer> getPeers() { return peers; }

    public List<String> getDomains() { return domains; }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(clientInterface.toString());
        for (Peer peer : peers) text.append(peer);
        return text.toString();
    }

    public static final class Builder {
        private ClientInterface clientInterface;
        private final List<Peer> peers = new ArrayList<>();
        private final List<String> domains = new ArrayList<>();

        public Builder setInterface(ClientInterface value) {
            clientInterface = value;
            return this;
        }

        public Builder addPeer(Peer peer) {
            if (peer == null) throw new ConfigBuildException("Peer is missing");
            peers.add(peer);
            return this;
        }

        public Builder setDomains(List<String> value) {
            domains.clear();
            if (value != null) domains.addAll(value);
            return this;
        }

        public Config build() {
            if (clientInterface == null) throw new ConfigBuildException("An [Interface] section is required");
            return new Config(this);
        }
    }
}
