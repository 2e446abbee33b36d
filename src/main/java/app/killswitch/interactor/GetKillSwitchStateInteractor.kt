/*
 * Turns the StatusStore status flow into KillSwitchState2 values, mapping each upstream status to
 * one interactor-level state.
 */
package app.killswitch.interactor

import app.killswitch.model.KillSwitchStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import service.state.StatusStore

class GetKillSwitchStateInteractor(
    private val killSwitchStateGateway: StatusStore
) : VpnConnector {

    /**
     * After an upstream failure the flow emits BlockedState once and then completes, so collectors
     * get no further statuses.
     */
    override fun execute(): Flow<KillSwitchState2> {
        return killSwitchStateGateway.statusFlow()
            .map {
                // Each of the three statuses maps to the state of the same name; BlockedState
                // never comes from this mapping, only from the catch.
                when (it) {
                    KillSwitchStatus.Unavailable -> {
                        KillSwitchState2.UnavailableState
                    }
                    KillSwitchStatus.Enabled -> {
                        KillSwitchState2.EnabledState
                    }
                    KillSwitchStatus.Disabled -> {
                        KillSwitchState2.DisabledState
                    }
                }
            }
            // Any failure of the upstream state is reported as blocked
            .catch { emit(KillSwitchState2.BlockedState) }
    }
}
