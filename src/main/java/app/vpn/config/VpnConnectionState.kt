/*
 * Connection status: disconnected, single-server, or multihop with separate entry and exit
 * servers; connected states record a start time and a SessionState.
 */
package app.vpn.config

sealed class VpnConnectionState {
    object Disconnected : VpnConnectionState()
    data class CurrentConnection(
        val server: Location2.Server,
        val connectionStartTime: Long,
        val vpnProtocol: SessionState
    ) : VpnConnectionState()
    data class CurrentMultihopConnection(
        val exitServer: Location2.Server,
        val entryServer: Location2.Server,
        val connectionStartTime: Long,
        val vpnProtocol: SessionState
    ) : VpnConnectionState()
}
