package resources

/**
 * The string resources a tunnel reports with each state code (0 disconnected, 1 connecting, 2 connected).
 */
object VpnStateResources {
    val connecting: Int = R.string.vpn_state_connecting
    val connected: Int = R.string.vpn_state_connected
    val disconnected: Int = R.string.vpn_state_disconnected
}
