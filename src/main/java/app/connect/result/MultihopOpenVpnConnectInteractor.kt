/*
 * Declares connect, which takes a location and WireGuard protocol settings and returns a Flow of
 * MultihopConnectOutcome values.
 */
package app.connect.result

import app.vpn.config.Location2
import app.vpn.config.VpnProtocolConfig
import kotlinx.coroutines.flow.Flow

interface MultihopOpenVpnConnectInteractor {
    fun connect(
        location: Location2,
        protocolSettings: VpnProtocolConfig.WireGuardConfig
    ): Flow<MultihopConnectOutcome>
}
