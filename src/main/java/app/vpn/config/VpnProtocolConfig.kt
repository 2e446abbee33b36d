/*
 * Holds per-protocol VPN settings as three data classes. All three share allowLan, split-tunnel
 * app and domain lists, and a DnsSetting, and each adds fields of its own. Each overrides toString
 * to print a short protocol label instead of the class name, with its properties in declaration
 * order. Generated equals, hashCode and copy still cover every constructor property.
 */
package app.vpn.config

/**
 * The three protocol configs form a closed set, so a `when` over a VpnProtocolConfig is exhaustive
 * without an else branch, and adding a subclass breaks every such `when`.
 */
sealed class VpnProtocolConfig {
    /**
     * Unlike the other two configs, this one carries an AuthMode. It has no port or
     * useIpConnection.
     */
    data class WireGuardConfig(
        val allowLan: Boolean,
        val splitTunnelApps: List<String>,
        val splitTunnelDomains: List<String>,
        val dns: DnsSetting,
        val authMode: AuthMode,
        val multihopConnection: ExitCityMode,
    ) : VpnProtocolConfig() {
        /**
         * The override replaces the generated toString, so a new constructor property is left out
         * of this string unless it is added here by hand.
         */
        override fun toString(): String {
            return "WireGuard(allowLan=$allowLan, splitTunnelApps=$splitTunnelApps, splitTunnelDomains=$splitTunnelDomains, dns=$dns, authMode=$authMode, multihopConnection=$multihopConnection)"

        }
    }

    /**
     * This is the only config with neither multihopConnection nor authMode.
     */
    data class Ikev2Config(
        val allowLan: Boolean,
        val splitTunnelApps: List<String>,
        val splitTunnelDomains: List<String>,
        val dns: DnsSetting,
        val useIpConnection: Boolean,
    ) : VpnProtocolConfig() {
        override fun toString(): String {
            return "IKEv2(allowLan=$allowLan, splitTunnelApps=$splitTunnelApps, splitTunnelDomains=$splitTunnelDomains, dns=$dns, useIpConnection=$useIpConnection)"

        }
    }

    /**
     * configurationAttachments is the only parameter with a default. A caller who omits it must
     * pass useIpConnection and multihopConnection by name, because positional arguments cannot
     * skip past it.
     */
    data class OpenVpnConfig(
        val allowLan: Boolean,
        val splitTunnelApps: List<String>,
        val splitTunnelDomains: List<String>,
        val dns: DnsSetting,
        val port: Int,
        val internetProtocol: ServerSelection,
        val overrideMtu: Boolean,
        val reconnectOnDisconnect: Boolean,
        val isScrambleOn: Boolean,
        val configurationAttachments: List<String> = emptyList(),
        val useIpConnection: Boolean,
        val multihopConnection: ExitCityMode,
    ) : VpnProtocolConfig() {
        override fun toString(): String {
            return "OpenVpn(allowLan=$allowLan, splitTunnelApps=$splitTunnelApps, splitTunnelDomains=$splitTunnelDomains, dns=$dns, port=$port, internetProtocol=$internetProtocol, overrideMtu=$overrideMtu, reconnectOnDisconnect=$reconnectOnDisconnect, isScrambleOn=$isScrambleOn, configurationAttachments=$configurationAttachments, useIpConnection=$useIpConnection, multihopConnection=$multihopConnection)"
        }
    }
}
