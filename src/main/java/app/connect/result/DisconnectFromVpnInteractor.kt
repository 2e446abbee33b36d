/*
 * Runs a disconnect as one Flow: the connection service's disconnect, then a Disconnecting state
 * set on the state service, then Disconnected saved to the repository, each step started by
 * flatMapLatest from the previous one's emissions. The outcome is mapped to DisconnectStatus, with
 * errors and an empty chain turned into UnableToDisconnectFailure. VpnStateEventBus is an alias
 * for the class.
 */
package app.connect.result

import app.repository.ConnectionInfoRepository
import app.vpn.config.VpnConnectionState
import app.vpn.config.VpnState2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEmpty
import vpn.api.VpnConnectionService
import vpn.api.VpnStateService2

class DisconnectFromVpnInteractor(
    private val vpnConnectionGateway: VpnConnectionService,
    private val connectionInfoRepository: ConnectionInfoRepository,
    private val externalVpnStateGateway: VpnStateService2
) : EventBus {

    override fun execute(): Flow<DisconnectStatus> {
        // A new upstream emission cancels any later step still running and starts it again.
        return vpnConnectionGateway.disconnect()
            .flatMapLatest { externalVpnStateGateway.setVpnState(VpnState2.Disconnecting("Disconnecting...")) }
            .flatMapLatest { connectionInfoRepository.save(VpnConnectionState.Disconnected) }
            .map { DisconnectStatus.Disconnected as DisconnectStatus }
            .catch { emit(DisconnectStatus.UnableToDisconnectFailure(it)) }
            .onEmpty { emit(DisconnectStatus.UnableToDisconnectFailure()) }
    }
}

typealias VpnStateEventBus = DisconnectFromVpnInteractor
