/*
 * Declares connect, which takes a location and OpenVPN protocol settings and returns a Flow of
 * OpenVpnConnectionResult.
 */
package app.connect.result

import app.vpn.config.Location2
import app.vpn.config.VpnProtocolConfig
import kotlinx.coroutines.flow.Flow

interface IKEv2ConnectInteractor {
    fun connect(
        location: Location2,
        protocolSettings: VpnProtocolConfig.OpenVpnConfig
    ): Flow<OpenVpnConnectionResult>
}
