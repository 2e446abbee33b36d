/*
 * Runnable that passes its stored log to the dispatcher's state-change notification.
 */
package app.vpn3

internal class VpnStateUpdater(
    private val vpnStateManager: VpnEventDispatcher,
    private val vpnLog: VpnLog
) : Runnable {
    override fun run() {
        vpnStateManager.notifyStateChanged(vpnLog)
    }
}
