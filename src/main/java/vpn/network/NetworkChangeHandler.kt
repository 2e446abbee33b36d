/*
 * Adds a same-network check to the base network-change handling. onNetworkChanged passes straight
 * to the base handler on the first call, or when there is no active network or it is not
 * connected. Otherwise isSameNetwork compares the active network with the previous one: Wi-Fi by
 * BSSID and network id, and other types by type and extra info. The result decides whether to stop
 * the connection, request a reconnect, or just run the base handling. lastWifiInfo and firstCheck
 * carry state between calls.
 */
package vpn.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import logging.AppLogger
import connection.BaseNetworkChangeHandler
import connection.BaseNetworkChangeHandler.State
import connection.ConnectionManagement

/**
 * Stops or restarts the connection when the device switches to a different network.
 */
class NetworkChangeHandler(
    private val management: ConnectionManagement,
    private val delegateManagement: DisconnectListener,
    private val shouldOverrideMobileMtu: Boolean,
    private val shouldReconnectOnDifferentNetwork: Boolean
) : BaseNetworkChangeHandler(management) {

    /**
     * Wi-Fi details from the last check made while on Wi-Fi; they are not cleared on other
     * networks, so they can date from an earlier Wi-Fi session.
     */
    private var lastWifiInfo: WifiInfo? = null
    /**
     * True until the first onNetworkChanged call finishes; that call never compares networks.
     */
    private var firstCheck = true

    private fun isSameNetwork(context: Context, networkInfo: NetworkInfo): Boolean {
        // With no previous network recorded, the change counts as a different network.
        val lastNetworkInfo = lastNetworkInfo ?: return false
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val currentWifiInfo = wifiManager.connectionInfo

        // Keeps the previous Wi-Fi value before the line below overwrites it, so the comparison is
        // made against the old one.
        val lastWifiInfoLocal = this.lastWifiInfo

        if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            lastWifiInfo = currentWifiInfo
        }

        return if (lastWifiInfoLocal != null &&
            networkInfo.type == ConnectivityManager.TYPE_WIFI && lastNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
            // Same BSSID but a different networkId still counts as a different network.
            currentWifiInfo.bssid == lastWifiInfoLocal.bssid &&
                    currentWifiInfo.networkId == lastWifiInfoLocal.networkId
        }
        else {
            // For example, a change from Wi-Fi to mobile differs in type and gives false; for the
            // same type, the extra info decides.
            lastNetworkInfo.type == networkInfo.type && extrasEqual(lastNetworkInfo.extraInfo, networkInfo.extraInfo)
        }
    }

    fun getNetworkType(context: Context): Int {
        // Returns -1 when there is no active network.
        return activeNetworkInfo(context)?.type ?: -1
    }

    fun getOverrideMobileMtu(): Boolean {
        return shouldOverrideMobileMtu
    }

    /**
     * Handles a change of the network state.
     */
    override fun onNetworkChanged(context: Context) {
        val ni = activeNetworkInfo(context)

        if (firstCheck || ni == null || ni.state != NetworkInfo.State.CONNECTED) {
            super.onNetworkChanged(context)
        }
        else {
            val sameNetwork = isSameNetwork(context, ni)
            // When reconnecting is not allowed, any network change stops the connection and skips
            // the base handling.
            if (!shouldReconnectOnDifferentNetwork && !sameNetwork) {
                stopOnDifferentNetwork()
            }
            else {
                val pendingDisconnect = currentState() == State.PENDINGDISCONNECT

                // A reconnect is requested only for a different network, with no pending
                // disconnect and the MTU override flag set. The base handler runs afterwards in
                // every case of this branch.
                if (!sameNetwork && !pendingDisconnect && shouldOverrideMobileMtu) {
                    AppLogger.log("Different type of network, restarting")
                    delegateManagement.onReconnectRequired()
                }
                super.onNetworkChanged(context)
            }
        }
        // Set on every path, so only the very first call skips the comparison.
        firstCheck = false
    }

    private fun stopOnDifferentNetwork() {
        // A pending disconnect is marked as finished before the stop is reported.
        if (connectionState == State.PENDINGDISCONNECT) {
            connectionState = State.DISCONNECTED
        }
        AppLogger.log("Different type of network, stopping")
        reportedState = State.DISCONNECTED

        // The disconnect runs asynchronously on the handler, not inside this call.
        handler.post(disconnectRunnable)
        delegateManagement.onDisconnected(DisconnectListener.DisconnectReason.DifferentNetwork)
    }
}
