/*
 * Three states a kill switch can be in, which KillSwitchStateUseCase streams to observers.
 */
package app.killswitch.interactor

sealed class KillSwitchState {
    object KillSwitchEnabled : KillSwitchState()
    object KillSwitchDisabled : KillSwitchState()
    object KillSwitchPending : KillSwitchState()
}
