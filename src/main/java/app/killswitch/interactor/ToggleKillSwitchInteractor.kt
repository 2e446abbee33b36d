package app.killswitch.interactor

import app.killswitch.model.KillSwitchStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import service.state.StatusStore

/**
 * Turns the kill switch on when it is off (emits [KillSwitchState.KillSwitchEnabled], or
 * [KillSwitchState.KillSwitchPending] while the VPN permission is missing) and off otherwise
 * ([KillSwitchState.KillSwitchDisabled]); the new state goes to the state store. A failed start
 * or stop ends the flow with an [IllegalStateException].
 */
class ToggleKillSwitchInteractor(
    private val startKillSwitchUseCase: StartKillSwitchUseCase,
    private val stopKillSwitchUseCase: StopKillSwitchUseCase,
    private val killSwitchStateGateway: StatusStore
) : KillSwitchStateUseCase {

    override fun observe(): Flow<KillSwitchState> =
        if (killSwitchStateGateway.getCurrentState() == KillSwitchStatus.Disabled) {
            startKillSwitchUseCase.execute().map { result ->
                when (result) {
                    StartKillSwitchState.KillSwitchActive -> {
                        killSwitchStateGateway.setStatus(KillSwitchStatus.Enabled)
                        KillSwitchState.KillSwitchEnabled
                    }
                    StartKillSwitchState.KillSwitchUnauthorized -> KillSwitchState.KillSwitchPending
                    StartKillSwitchState.StartKillSwitchError ->
                        throw IllegalStateException("The kill switch did not start")
                }
            }
        } else {
            stopKillSwitchUseCase.execute().map { result ->
                when (result) {
                    StopKillSwitchResult.StopSucceeded -> {
                        killSwitchStateGateway.setStatus(KillSwitchStatus.Disabled)
                        KillSwitchState.KillSwitchDisabled
                    }
                    StopKillSwitchResult.StopFailed ->
                        throw IllegalStateException("The kill switch did not stop")
                }
            }
        }
}
