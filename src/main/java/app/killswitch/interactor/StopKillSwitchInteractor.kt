/*
 * Stops the connectivity monitor through the ServiceController and reports each emission of stop()
 * as a StopKillSwitchResult. An exception from stop() emits StopFailed and then ends the flow.
 */
package app.killswitch.interactor

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import service.state.ServiceController

class StopKillSwitchInteractor(private val connectivityMonitorGateway: ServiceController) : StopKillSwitchUseCase {
    /**
     * A Unit emission maps to StopSucceeded, and any other value maps to StopFailed.
     */
    override fun execute(): Flow<StopKillSwitchResult> =
        connectivityMonitorGateway
            .stop()
            .map { if (it == Unit) StopKillSwitchResult.StopSucceeded else StopKillSwitchResult.StopFailed }
            .catch { emit(StopKillSwitchResult.StopFailed) }
}
