/*
 * Holds the latest connection state in memory, starting as Disconnected.
 */
package app.deviceid

import app.flow.actionFlow as buildFlow
import app.vpn.config.VpnConnectionState
import app.repository.ConnectionInfoRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Connection info repository that keeps data only in memory.
 */
class MemoryConnectionInfoRepository : ConnectionInfoRepository {

    private val connectionInfoState =
        MutableStateFlow<VpnConnectionState>(VpnConnectionState.Disconnected)

    override fun save(connectionInfo: VpnConnectionState): Flow<Unit> =
        buildFlow {
            // A StateFlow keeps only its newest value, so each save replaces the previous state.
            connectionInfoState.value = connectionInfo
        }
}
