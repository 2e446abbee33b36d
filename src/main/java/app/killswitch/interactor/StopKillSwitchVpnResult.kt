/*
 * Outcome of the VPN stop, as emitted by StopKillSwitchVpnInteractor.
 */
package app.killswitch.interactor

sealed class StopKillSwitchVpnResult {
    object StopVpnSucceeded : StopKillSwitchVpnResult()
    object StopVpnFailed : StopKillSwitchVpnResult()
}
