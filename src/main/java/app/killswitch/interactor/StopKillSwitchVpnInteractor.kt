/*
 * Works like StopKillSwitchInteractor but stops through ServiceActionSource.stopFlow(). Each
 * emission becomes a StopKillSwitchVpnResult, and an exception produces a final StopVpnFailed.
 */
package app.killswitch.interactor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import service.state.ServiceActionSource

class StopKillSwitchVpnInteractor(
    private val killSwitchGateway: ServiceActionSource
) : StopKillSwitchVpnUseCase {
    override fun execute(): Flow<StopKillSwitchVpnResult> =
        killSwitchGateway
            .stopFlow()
            .map {
                // Only a Unit emission counts as success, and any other value is reported as
                // StopVpnFailed.
                if (it == Unit) {
                    StopKillSwitchVpnResult.StopVpnSucceeded
                } else {
                    StopKillSwitchVpnResult.StopVpnFailed
                }
            }
            .catch { emit(StopKillSwitchVpnResult.StopVpnFailed) }
}
