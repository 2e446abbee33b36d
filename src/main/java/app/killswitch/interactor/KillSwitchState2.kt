/*
 * States of the kill-switch flow; BlockedState marks an upstream failure.
 */
package app.killswitch.interactor

sealed class KillSwitchState2 {
    object BlockedState : KillSwitchState2()
    object UnavailableState : KillSwitchState2()
    object EnabledState : KillSwitchState2()
    object DisabledState : KillSwitchState2()
}
