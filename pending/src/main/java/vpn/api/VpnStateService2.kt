package vpn.api

import Cc.f_2
import Ta.y_2
import app.vpn.config.VpnState2

/**
 * Has separate calls for reading the VPN state and the current state.
 */
interface VpnStateService2 {
    fun getVpnState(): f_2<VpnState2>
    fun setVpnState(vpnState: VpnState2): f_2<y_2>
    fun getCurrentState(): f_2<VpnState2>

}
