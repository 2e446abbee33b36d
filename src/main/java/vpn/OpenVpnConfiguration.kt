package vpn

/**
 * The OpenVPN configuration the VPN module connects with: [VpnConnectionFactory] (connection settings, auth,
 * notifications, extra config lines) makes its OpenVPN connections.
 */
typealias OpenVpnConfiguration = VpnConnectionFactory
