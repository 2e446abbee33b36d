/*
 * Holds the VPN state in a StateFlow. It is seeded from the manager's current state, then updated
 * by the listener's stats callback and by setVpnState. The log and data callbacks only write to
 * the logger. Both getters compare states by class alone, so a change of detail message within the
 * same state type is not emitted.
 */
package vpn.gateway

import android.app.Application
import logging.AppLogger
import app.vpn.config.VpnState2
import app.vpn3.DataTransferredInfo
import app.vpn3.VpnEventListener
import app.vpn3.VpnLog
import app.vpn3.VpnManager2 as VpnManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import vpn.api.VpnStateService2
import app.flow.actionFlow

internal class ModuleExternalVpnStateGateway(
    vpnApi: VpnManager,
    private val application: Application
) : VpnStateService2 {

    /**
     * Seeding at construction gives every subscriber a value before any callback arrives.
     */
    private val vpnStateFlow = MutableStateFlow(vpnApi.currentState.toVpnState("Initial state"))

    private val vpnStateCallback = object : VpnEventListener {

        override fun onStateChanged(vpnLog: VpnLog) {
            AppLogger.i("[VPN LOG] ${vpnLog.timeMillis} ${vpnLog.message}")
        }

        // A state of -1 is ignored. Otherwise detailedVpnState is used as a string resource id to
        // build the detail message.
        override fun onStatsChanged(vpnState: Int, detailedVpnState: Int) {
            if (vpnState != -1) {
                val message = application.getString(detailedVpnState)
                vpnStateFlow.value = vpnState.toVpnState(message)
            }
        }

        override fun onDataTransferred(vpnDataTransferred: DataTransferredInfo) {
            val upload = vpnDataTransferred.up
            val download = vpnDataTransferred.down
            AppLogger.i("[VPN DATA TRANSFERRED] UP: %s DOWN: %s", upload, download)
        }
    }

    init {
        // Runs after the fields above are initialised, so the callback and the flow exist before
        // the manager can call back.
        vpnApi.addListener(vpnStateCallback)
    }

    /**
     * With Connecting("a") followed by Connecting("b"), only the first is emitted.
     */
    override fun getVpnState(): Flow<VpnState2> =
        vpnStateFlow.distinctUntilChanged(ConnectedStateTypeFilter)

    /**
     * Starts with the state present at subscription (the connect interactors read it with
     * firstOrNull), then each later change of state type.
     */
    override fun getCurrentState(): Flow<VpnState2> =
        vpnStateFlow.distinctUntilChanged(VpnStateTypeFilter)

    /**
     * The given state replaces the current one, and the same class filter applies to what
     * subscribers see.
     */
    override fun setVpnState(vpnState: VpnState2): Flow<Unit> = actionFlow {
        vpnStateFlow.value = vpnState
    }

    /**
     * Codes 0 to 3 map directly, and any other code, for example 7, falls back to Disconnected.
     */
    private fun Int.toVpnState(detail: String): VpnState2 = when (this) {
        0 -> VpnState2.Disconnected(detail)
        1 -> VpnState2.Connecting(detail)
        2 -> VpnState2.Connected(detail)
        3 -> VpnState2.Disconnecting(detail)
        else -> VpnState2.Disconnected(detail)
    }
}
