/*
 * Turns Android connectivity callbacks into one stream of NetworkStatus values for the kill
 * switch. Two cold callback flows each register a callback when collected and unregister it when
 * collection ends, and getStateFlow merges them. The VPN callback reports Connected or
 * RouteMissing from the link's addresses and reports Disconnected after a loss, while the other
 * callback reports Available for the active network.
 */
package app.killswitch.gateway

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import model.NetworkStatus
import service.state.StatusFlowProvider

class SystemConnectivityGateway(
    private val connectivityManager: ConnectivityManager?,
) : StatusFlowProvider {

    /**
     * Matches only networks with the VPN transport; NOT_VPN is removed because a plain request
     * carries that capability by default, and no VPN network has it.
     */
    private val vpnStatusFlow = callbackFlow<NetworkStatus> {
        val vpnCallback = VpnNetworkCallback(this@SystemConnectivityGateway, this)
        val vpnRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        // With a null manager nothing is registered, and the flow stays open without emitting
        // until collection is cancelled.
        connectivityManager?.registerNetworkCallback(vpnRequest, vpnCallback)
        awaitClose { connectivityManager?.unregisterNetworkCallback(vpnCallback) }
    }

    private val noVpnStatusFlow = callbackFlow<NetworkStatus> {
        val callback = NoVpnNetworkCallback(this@SystemConnectivityGateway, this)
        val request = NetworkRequest.Builder().build()
        connectivityManager?.registerNetworkCallback(request, callback)
        awaitClose { connectivityManager?.unregisterNetworkCallback(callback) }
    }

    /**
     * Each collection of the merged flow registers both callbacks anew, and values from the two
     * sources interleave in arrival order.
     */
    override fun getStateFlow(): Flow<NetworkStatus> {
        return merge(vpnStatusFlow, noVpnStatusFlow)
    }

    // true when the link has exactly one address and it matches 10.0.0.2
    private fun isVpnAddress(linkProperties: LinkProperties): Boolean {
        // Any other address count, such as zero or an IPv4 plus IPv6 pair, counts as not matching.
        return if (linkProperties.linkAddresses.size == 1) {
            linkProperties.linkAddresses.firstOrNull()?.address?.toString()?.contains("10.0.0.2") == true
        } else {
            false
        }
    }

    private class VpnNetworkCallback(
        private val gateway: SystemConnectivityGateway,
        private val producer: ProducerScope<NetworkStatus>
    ) : ConnectivityManager.NetworkCallback() {

        /**
         * Null until link properties are first evaluated; false means the expected address was
         * seen, which onLost uses to choose the grace delay.
         */
        private var vpnRouteMissing: Boolean? = null
        private var lostJob: Job? = null
        /**
         * Lets a pending onLost job see whether onAvailable fired again during its delay.
         */
        private val networkAvailable = MutableStateFlow(false)

        private fun evaluateLinkProperties(linkProperties: LinkProperties?) {
            // A null LinkProperties, as getLinkProperties can return for a network that is gone,
            // counts as route missing.
            vpnRouteMissing = !(linkProperties != null && gateway.isVpnAddress(linkProperties))
            producer.trySend(if (vpnRouteMissing == true) NetworkStatus.RouteMissing else NetworkStatus.Connected)
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkAvailable.value = true
            // Before Android O the link properties are read here once; from O on,
            // onLinkPropertiesChanged does the evaluation, so each version reports through a
            // single path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                val linkProperties = gateway.connectivityManager?.getLinkProperties(network)
                evaluateLinkProperties(linkProperties)
            }
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                evaluateLinkProperties(linkProperties)
            }
        }

        override fun onLost(network: Network) {
            // Cancelling the previous job restarts the timer, so repeated losses leave at most one
            // pending Disconnected.
            lostJob?.cancel()
            lostJob = producer.launch {
                networkAvailable.value = false
                // wait before reporting a disconnect when the vpn address was present
                if (vpnRouteMissing == false) {
                    // Waits 12 seconds; if onAvailable sets networkAvailable back to true in the
                    // meantime, no Disconnected is sent. When the route is missing or was never
                    // evaluated, the check runs at once.
                    delay(12000L)
                }
                if (!networkAvailable.value) {
                    // send can suspend here because this runs in a coroutine, unlike the trySend
                    // calls made directly from the callbacks.
                    producer.send(NetworkStatus.Disconnected)
                }
            }
        }
    }

    private class NoVpnNetworkCallback(
        private val gateway: SystemConnectivityGateway,
        private val producer: ProducerScope<NetworkStatus>
    ) : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Only the network that is currently the system default yields Available; other
            // networks becoming available are ignored.
            if (gateway.connectivityManager?.activeNetwork == network) {
                producer.trySend(NetworkStatus.Available)
            }
        }
    }
}
