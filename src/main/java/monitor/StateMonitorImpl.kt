package monitor

import app.connect.result.StateSource
import app.vpn.state.StateMonitor

/**
 * The body is empty: nothing reads a StateMonitor member.
 */
class StateMonitorImpl(
    private val listenResetContract: StateSource
) : StateMonitor
