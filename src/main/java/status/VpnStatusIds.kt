package status

import resources.R

/**
 * The detailed status a tunnel reports with its state code: the string resource shown for it.
 */
object VpnStatusIds {
    val OS_COULDNT_ESTABLISH_VPN_CONNECTION: Int = R.string.vpn_state_no_network
    val SNX_CONNECTING_TO_INTERNET: Int = R.string.vpn_state_connecting
    val STATS_SSX_CONNECTED_VIA_INTERNET: Int = R.string.vpn_state_connected
    val CLIENT_HAS_BEEN_DISCONNECTD: Int = R.string.vpn_state_disconnected
}
