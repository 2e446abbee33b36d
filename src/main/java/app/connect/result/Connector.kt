/*
 * Declares how a location and OpenVPN settings become a stream of ConnectOutcome values.
 */
package app.connect.result

import app.vpn.config.Location2
import app.vpn.config.VpnProtocolConfig
import kotlinx.coroutines.flow.Flow

interface Connector {

    fun connect(
        location: Location2,
        protocolSettings: VpnProtocolConfig.OpenVpnConfig
    ): Flow<ConnectOutcome>
}
