package parser

import resources.R

/**
 * Maps OpenVPN's state names to the connection's state codes (0 disconnected, 1 connecting, 2 connected,
 * 3 no network) and the string shown for them.
 */
enum class VpnStateParser(val code: Int, val resourceId: Int) {
    DISCONNECTED(0, R.string.vpn_state_disconnected),
    CONNECTING(1, R.string.vpn_state_connecting),
    CONNECTED(2, R.string.vpn_state_connected),
    NO_NETWORK(3, R.string.vpn_state_no_network);

    companion object {
        @JvmStatic
        fun parse(state: String): VpnStateParser = when (state) {
            "CONNECTED" -> CONNECTED
            "NOPROCESS", "EXITING", "DISCONNECTED", "AUTH_FAILED" -> DISCONNECTED
            "NONETWORK" -> NO_NETWORK
            else -> CONNECTING
        }
    }
}
