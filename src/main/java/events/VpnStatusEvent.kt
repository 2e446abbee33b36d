package events

import app.vpn3.VpnLog

/**
 * A line of the tunnel's log, passed on as a state-change message.
 */
data class VpnStatusEvent(
    override val message: String,
    override val timeMillis: Long = System.currentTimeMillis()
) : VpnLog
