package app.killswitch.model

/**
 * The kill switch's state as the state store keeps it: on (the network monitor runs and the
 * blocking tunnel is started when needed), off, or unavailable while another VPN holds the route.
 */
enum class KillSwitchStatus {
    Unavailable,
    Enabled,
    Disabled
}
