/*
 * Closed set of outcomes from StartKillSwitchUseCase.execute.
 */
package app.killswitch.interactor

sealed class StartKillSwitchState {
    object StartKillSwitchError : StartKillSwitchState()
    object KillSwitchActive : StartKillSwitchState()
    object KillSwitchUnauthorized : StartKillSwitchState()
}
