package app.killswitch.request

/**
 * A request for the kill switch's VPN permission; [requestFromUser] asks the user when it is
 * not granted yet.
 */
data class KillSwitchRequest(val requestFromUser: Boolean)
