package app.vpn.config

/**
 * Server configuration depending on chosen protocol.
 */
sealed class ConnectionConfig {

    /**
     * Configuration for WireGuard protocol.
     *
     * @property entryServerName Name of the entry server.
     * @property exitServerName Name of the exit server.
     * @property wireGuardConf WireGuard configuration details.
     */
    data class WireGuardConfig(
        val entryServerName: String,
        val exitServerName: String,
        val wireGuardConf: WireGuardConfFile,
    ) : ConnectionConfig() {
    }

    /**
     * Configuration for OpenVpn protocol.
     *
     * @property entryServerName Name of the entry server.
     * @property exitServerName Name of the exit server.
     * @property port Port number for the connection.
     */
    data class OpenVpnConfig(
        val entryServerName: String,
        val exitServerName: String,
        val port: Int,
    ) : ConnectionConfig() {
    }
}
