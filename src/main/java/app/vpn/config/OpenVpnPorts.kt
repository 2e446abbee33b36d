package app.vpn.config

/**
 * OpenVPN available ports.
 *
 * @property ports Regular OpenVPN ports.
 * @property scramblePorts OpenVPN ports with "scramble" enabled.
 */
data class OpenVpnPorts(
    val ports: List<Int>,
    val scramblePorts: List<Int>
) {
}
