/*
 * Turns the VPN manager's protocol-reset callbacks into a flow of session states. Collecting the
 * flow registers a listener, and each callback maps the reset protocol to a state and sends it.
 * When collection ends, awaitClose runs ResetListenerUnsubscriber, which clears the manager's
 * listener.
 */
package vpn.gateway

import logging.AppLogger
import app.vpn.config.SessionState
import app.vpn3.VpnProtocolListener as IVpnServiceResetListener
import app.vpn3.VpnProtocolListener.VpnProtocol
import app.vpn3.VpnManager2 as VpnManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import vpn.api.DeviceInfoService

internal class ModuleExternalListenResetGateway(val api: VpnManager) :
    DeviceInfoService {

    override fun getDeviceInfo(): Flow<SessionState> = callbackFlow {
        AppLogger.i("Starting to listening for vpn service reset.")
        val listener = IVpnServiceResetListener { protocol ->
            AppLogger.i("IVpnServiceResetListener called for protocol: $protocol")
            // WireGuard gives FailedState, IKEv2 gives EmptyState and OpenVPN gives LoadingState.
            val sessionState = when (protocol) {
                VpnProtocol.WIREGUARD -> SessionState.FailedState
                VpnProtocol.IKE_V2 -> SessionState.EmptyState
                VpnProtocol.OPENVPN -> SessionState.LoadingState
            }
            // trySend does not suspend, and its result is ignored, so a state is dropped if the
            // channel is full or closed.
            trySend(sessionState)
        }
        api.setProtocolListener(listener)
        awaitClose(ResetListenerUnsubscriber(this@ModuleExternalListenResetGateway))
    }
}
