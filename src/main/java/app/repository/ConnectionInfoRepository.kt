package app.repository

import app.vpn.config.VpnConnectionState
import kotlinx.coroutines.flow.Flow

/**
 * Keeps what the current VPN connection is (disconnected, or the servers it runs through).
 */
interface ConnectionInfoRepository {
    fun save(connectionInfo: VpnConnectionState): Flow<Unit>
}
