/*
 * Reads and writes the VPN state, each through a Flow.
 */
package vpn.api

import kotlinx.coroutines.flow.Flow
import kotlin.Unit
import app.vpn.config.VpnState2

interface VpnStateService2 {
    fun getVpnState(): Flow<VpnState2>
    fun setVpnState(vpnState: VpnState2): Flow<Unit>
    fun getCurrentState(): Flow<VpnState2>

}
