package zenrivio

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.system.OsConstants
import com.lantavia.ids.service.NetworkChangeMonitor.HandlerObj
import com.lantavia.ids.service.NetworkChangeMonitor.NetworkIcmpProperty
import com.lantavia.ids.service.NetworkChangeMonitor.NetworkLinkProperties
import com.lantavia.ids.service.NetworkChangeMonitor.NetworkListener
import com.lantavia.ids.service.NetworkChangeMonitor.UnderlyingNetworks
import com.google.common.collect.Sets
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import logging.AppLogger
import app.filter.NetworkUtils

/**
 * A [Handler] that processes network state changes and link property updates.
 *
 * It is responsible for evaluating whether the set of usable networks has
 * changed and for notifying the [NetworkListener] accordingly.
 *
 * @param context  [Context] used to obtain the [ConnectivityManager] system service.
 * @param looper   [Looper] on which this handler runs.
 * @param networkListener The [NetworkListener] to notify when network conditions change.
 */
internal class NetworkRequestHandler(
    context: Context,
    looper: Looper,
    private val networkListener: NetworkListener
) : Handler(looper) {

    /**
     * The set of networks that currently have [NetworkCapabilities.NET_CAPABILITY_INTERNET]
     * and are not VPN (TRANSPORT_VPN) networks.
     */
    private var currentNetworks: LinkedHashSet<Network> = LinkedHashSet()

    /**
     * IPv4 reachability tracker for the currently known networks.
     */
    private var ipv4Networks: MutableSet<NetworkIcmpProperty> = mutableSetOf()

    /**
     * IPv6 reachability tracker for the currently known networks.
     */
    private var ipv6Networks: MutableSet<NetworkIcmpProperty> = mutableSetOf()
    private val connectivityManager = context.applicationContext.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager

    /**
     * Probes three fixed IPv4 hosts in parallel on [network] and returns the
     * result of whichever probe finishes first.
     */
    private fun checkIpv4Reachability(network: Network): Boolean = runBlocking {
        // runBlocking blocks this handler's looper thread until one probe completes, up to about
        // the 1-second isReachable timeout, for every address probed.
        coroutineScope {
            val hosts = listOf("216.239.32.27", "104.16.132.229", "44.235.246.155")
            // select resumes with the first probe to finish, true or false, so a fast failure on
            // one host wins over a slower success on another; the remaining probes are then
            // cancelled so they do not keep the caller waiting.
            select<Boolean> {
                async { isHostReachable(network, hosts[0]) }.onAwait { it }
                async { isHostReachable(network, hosts[1]) }.onAwait { it }
                async { isHostReachable(network, hosts[2]) }.onAwait { it }
            }.also { coroutineContext.cancelChildren() }
        }
    }

    /**
     * Probes three fixed IPv6 hosts in parallel on [network] and returns the
     * result of whichever probe finishes first.
     */
    private fun checkIpv6Reachability(network: Network): Boolean = runBlocking {
        coroutineScope {
            val hosts = listOf(
                "2001:4860:4802:32::1b",
                "2606:4700::6810:84e5",
                "2606:4700:3033::ac43:a21b"
            )
            // Same first-to-finish rule as the IPv4 check: an early false from one host decides
            // the result even if another host would answer.
            select<Boolean> {
                async { isHostReachable(network, hosts[0]) }.onAwait { it }
                async { isHostReachable(network, hosts[1]) }.onAwait { it }
                async { isHostReachable(network, hosts[2]) }.onAwait { it }
            }.also { coroutineContext.cancelChildren() }
        }
    }

    /**
     * Collects the networks that should be monitored: the active network and,
     * if requested, every other network that has
     * [NetworkCapabilities.NET_CAPABILITY_INTERNET] and is not a VPN.
     */
    private fun collectReachableNetworks(
        activeNetwork: Network?,
        includeSecondaryNetworks: Boolean
    ): LinkedHashSet<Network> {
        val reachable = LinkedHashSet<Network>()
        activeNetwork?.let {
            // Explicit true and false comparisons exclude networks whose capabilities could not be
            // read.
            if (hasInternetCapability(it) == true && isVpnNetwork(it) == false) {
                reachable.add(it)
            }
        }
        if (!includeSecondaryNetworks) return reachable

        connectivityManager.allNetworks.forEach { network ->
            if ((activeNetwork == null || network.networkHandle != activeNetwork.networkHandle)
                && hasInternetCapability(network) == true && isVpnNetwork(network) == false
            ) {
                reachable.add(network)
            }
        }
        return reachable
    }

    /**
     * Returns `true` if [newNetworks] differ from [currentNetworks]
     * (regardless of order).
     */
    private fun hasNetworkChanged(
        currentNetworks: LinkedHashSet<Network>,
        newNetworks: LinkedHashSet<Network>
    ): Boolean {
        // Order is ignored: the same networks in a different order count as unchanged, so no
        // update is sent.
        val difference = Sets.symmetricDifference(currentNetworks, newNetworks)
        return !difference.isEmpty()
    }

    private fun hasInternetCapability(network: Network): Boolean? {
        return capabilitiesOf(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun notifyListener(
        includeSecondaryNetwork: Boolean,
        isActiveNetworkMetered: Boolean
    ) {
        AppLogger.info(
            """inform listener on network change: ${currentNetworks.size}, """ +
                "is all network: $includeSecondaryNetwork"
        )
        // An empty set, e.g. no active network with internet, is reported as a loss rather than as
        // an empty change.
        if (currentNetworks.isNotEmpty()) {
            val underlying = UnderlyingNetworks(
                currentNetworks,
                ipv4Networks,
                ipv6Networks,
                !includeSecondaryNetwork,
                isActiveNetworkMetered,
                SystemClock.elapsedRealtime()
            )
            networkListener.onNetworksChanged(underlying)
        } else {
            networkListener.onNetworksLost()
        }
    }

    private fun isActiveNetworkMetered(): Boolean = connectivityManager.isActiveNetworkMetered

    /**
     * Tests reachability to [host] on [net] using a 1-second timeout.
     */
    private fun isHostReachable(net: Network, host: String): Boolean {
        return try {
            // Tags this thread's socket traffic for TrafficStats attribution; the tag comes from
            // the thread id.
            TrafficStats.setThreadStatsTag(toSafeThreadTag(Thread.currentThread().id))
            net.getByName(host).isReachable(1000)
        } catch (ex: Exception) {
            AppLogger.warn("caught during isReachable: ${ex.message}")
            false
        }
    }

    private fun isVpnNetwork(network: Network): Boolean? {
        return capabilitiesOf(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private fun handleConnectedNetwork(msg: HandlerObj) {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = capabilitiesOf(activeNetwork)
        // Metered state is read from the active network when the message is handled, not for each
        // collected network.
        val isMetered = isActiveNetworkMetered()
        val newNetworks = collectReachableNetworks(activeNetwork, false)
        val isNewNetwork = hasNetworkChanged(currentNetworks, newNetworks)

        val networkLabel = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WiFi"
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "Cellular"
            else -> "Unknown"
        }
        AppLogger.info(
            "Connected network: $networkLabel, Is new network? $isNewNetwork, " +
                "is force update? ${msg.isForceUpdate}, is auto? ${msg.isAuto}"
        )

        // A forced update refreshes and notifies even when the set is unchanged, which also
        // re-runs the probes if isAuto is set.
        if (isNewNetwork || msg.isForceUpdate) {
            currentNetworks = newNetworks
            refreshTrackedNetworks(msg.isAuto, currentNetworks)
            notifyListener(false, isMetered)
        }
    }

    private fun handleAvailableNetworks(msg: HandlerObj) {
        val activeNetwork = connectivityManager.activeNetwork
        val isMetered = isActiveNetworkMetered()
        val newNetworks = collectReachableNetworks(activeNetwork, true)
        val isNewNetwork = hasNetworkChanged(currentNetworks, newNetworks)
        AppLogger.info(
            "process message MESSAGE_AVAILABLE_NETWORK, $currentNetworks,$newNetworks. " +
                "isNewNetwork: $isNewNetwork, " +
                "force update is ${msg.isForceUpdate}, is auto? ${msg.isAuto}"
        )

        if (isNewNetwork || msg.isForceUpdate) {
            currentNetworks = newNetworks
            refreshTrackedNetworks(msg.isAuto, currentNetworks)
            notifyListener(true, isMetered)
        }
    }

    private fun handleLinkPropertiesChanged(update: NetworkLinkProperties) {
        val linkProps = update.linkProperties
        val network = update.network
        val shouldPing = update.isAuto

        // Unknown capabilities (null, including after a SecurityException) count as usable here,
        // unlike collectReachableNetworks, which requires an explicit true and an explicit
        // non-VPN.
        if (hasInternetCapability(network) != false && isVpnNetwork(network) != true) {
            for (linkAddress in linkProps.linkAddresses) {
                // Without pinging, only globally scoped addresses are recorded; link-local and
                // similar scopes are skipped.
                if (!shouldPing && linkAddress.scope != OsConstants.RT_SCOPE_UNIVERSE) {
                    continue
                }

                val ip = linkAddress.address
                if (NetworkUtils.Helpers.isIpv6Address(ip.hostAddress ?: "")) {
                    val pingable = if (shouldPing) checkIpv6Reachability(network) else true
                    // Entries are only added here, never removed; the sets are replaced wholesale
                    // only by refreshTrackedNetworks.
                    ipv6Networks.add(NetworkIcmpProperty(network, pingable))
                } else {
                    val pingable = if (shouldPing) checkIpv4Reachability(network) else true
                    ipv4Networks.add(NetworkIcmpProperty(network, pingable))
                }
            }
        }
    }

    private fun refreshTrackedNetworks(
        shouldPing: Boolean,
        networkIcmpProperties: LinkedHashSet<Network>
    ) {
        val ipv6 = mutableSetOf<NetworkIcmpProperty>()
        val ipv4 = mutableSetOf<NetworkIcmpProperty>()

        for (network in networkIcmpProperties) {
            // A network that has disappeared since collection returns null link properties and is
            // skipped rather than failing the refresh.
            val linkProps = connectivityManager.getLinkProperties(network) ?: continue

            for (linkedAddr in linkProps.linkAddresses) {
                // Same scope rule as link-property updates: without pinging, only
                // RT_SCOPE_UNIVERSE addresses are kept, and those are assumed pingable.
                if (!shouldPing && linkedAddr.scope != android.system.OsConstants.RT_SCOPE_UNIVERSE) continue

                if (NetworkUtils.Helpers.isIpv6Address(linkedAddr.address.hostAddress ?: "")) {
                    // The probe depends only on the network, so a network with several addresses
                    // of one family is probed once per address.
                    val pingable = if (shouldPing) checkIpv6Reachability(network) else true
                    ipv6.add(NetworkIcmpProperty(network, pingable))
                } else {
                    val pingable = if (shouldPing) checkIpv4Reachability(network) else true
                    ipv4.add(NetworkIcmpProperty(network, pingable))
                }
            }
        }

        // The new sets are swapped in only after all probes finish, so the fields never hold a
        // half-filled result.
        ipv6Networks = ipv6
        ipv4Networks = ipv4
        AppLogger.debug("repopulate tracked network for IPv6: $ipv6, Ipv4: $ipv4")
    }

    private fun capabilitiesOf(network: Network?): NetworkCapabilities? = try {
        connectivityManager.getNetworkCapabilities(network)
    } catch (ex: SecurityException) {
        null
    }

    /**
     * Dispatches network-related messages by [Message.what]:
     * 1 = connected network, 2 = available networks, 3 = link properties.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // Messages with any other what value are ignored; obj must hold the matching type or
            // the cast throws.
            1 -> handleConnectedNetwork(msg.obj as HandlerObj)
            2 -> handleAvailableNetworks(msg.obj as HandlerObj)
            3 -> handleLinkPropertiesChanged(msg.obj as NetworkLinkProperties)
        }
    }

    /**
     * Converts a thread id to an Int stats tag, defaulting to 10000 if out of bounds.
     */
    private fun toSafeThreadTag(id: Long): Int {
        // Thread ids are Long; an id outside Int range cannot be truncated meaningfully, so the
        // fixed tag is used instead.
        return if (id in Int.MIN_VALUE..Int.MAX_VALUE) {
            id.toInt()
        } else {
            10000 // fixed fallback tag ID
        }
    }
}
