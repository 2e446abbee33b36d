/*
 * Holds one VPN connection's host, protocol, encryption and port, with tunnel options defaulting
 * to off or empty lists.
 */
package vpn

data class ConnectionConfiguration (
    val host: String,
    val protocol: Protocol,
    val encryption: String,
    val port: Int,
    val shouldOverrideMtu: Boolean = false,
    val shouldReconnectOnDifferentNetwork: Boolean = false,
    val isLocalLanEnabled: Boolean = false,
    val splitTunnelApps: List<String> = listOf(),
    val domains: List<String> = listOf(),
)
