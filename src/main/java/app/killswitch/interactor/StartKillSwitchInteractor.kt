/*
 * Starts the kill switch only when VPN permission is granted. It turns the permission stream, and
 * the controller's start stream beneath it, into StartKillSwitchState results. An exception from
 * either stream makes the flow emit StartKillSwitchError and then complete.
 */
package app.killswitch.interactor

import repository.VpnPermissionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import service.state.ServiceController

class StartKillSwitchInteractor(
    private val connectivityMonitorGateway: ServiceController,
    private val vpnPermissionRepository: VpnPermissionRepository
) : StartKillSwitchUseCase {
    override fun execute(): Flow<StartKillSwitchState> =
        vpnPermissionRepository
            .get()
            .flatMapLatest { permissionState ->
                if (permissionState.granted) {
                    // Every emission from start() becomes KillSwitchActive, whatever its value.
                    connectivityMonitorGateway
                        .start()
                        .map { StartKillSwitchState.KillSwitchActive }
                } else {
                    flowOf(StartKillSwitchState.KillSwitchUnauthorized)
                }
            }
            .catch { emit(StartKillSwitchState.StartKillSwitchError) }
}
