package vpn.openvpn

import app.vpn3.VpnDataTransferred
import app.vpn3.VpnEventDispatcher
import openvpn.ConnectionStatus
import openvpn.VpnStatus
import parser.VpnStateParser

/**
 * Passes OpenVPN's state updates (as a state code and the string resource for it) and byte counts on to the
 * connection manager.
 */
open class VpnStateAdapter(private val vpnStateManager: VpnEventDispatcher) :
    VpnStatus.StateListener, VpnStatus.ByteCountListener {

    override fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus) {
        val parsed = VpnStateParser.parse(state)
        vpnStateManager.notifyStatsChanged(parsed.code, if (localizedResId != 0) localizedResId else parsed.resourceId)
    }

    override fun updateByteCount(`in`: Long, out: Long, diffIn: Long, diffOut: Long) {
        vpnStateManager.notifyDataTransferred(
            VpnDataTransferred.builder().setDown(`in`).setUp(out).setDownDiff(diffIn).setUpDiff(diffOut).build()
        )
    }
}
