package app.connect.result

import app.vpn.config.Location2
import app.vpn.config.VpnProtocolConfig
import kotlinx.coroutines.flow.Flow

/**
 * The single-hop IKEv2 connector the VPN connection routes IKEv2 settings to
 * (ConnectWithIKEv2Interactor).
 */
interface AccountState {
    fun connect(
        location: Location2,
        protocolSettings: VpnProtocolConfig.Ikev2Config
    ): Flow<ConnectionResult>
}
