package vpn.service

/**
 * Takes the kill switch's requests to stop the VPN and runs the stop action it was given.
 */
class KillSwitchController(private val onStopVpn: () -> Unit) {

    fun onStopVpnRequested() {
        onStopVpn()
    }
}
