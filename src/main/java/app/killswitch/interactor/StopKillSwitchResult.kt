/*
 * Outcome of stopping the kill switch, as emitted by StopKillSwitchInteractor.
 */
package app.killswitch.interactor

sealed class StopKillSwitchResult {
    object StopSucceeded : StopKillSwitchResult()
    object StopFailed : StopKillSwitchResult()
}
