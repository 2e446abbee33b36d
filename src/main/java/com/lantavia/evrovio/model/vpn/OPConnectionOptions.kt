/*
 * Holds app-side VPN connection choices and converts them into the SDK's ConnectionOptions.
 * Defaults are WireGuard, with kill switch, ad blocking and tracker blocking off, and essential
 * services, local network and security on. Conversion copies the flags directly, turns each list
 * into a set (dropping duplicates), and reduces the location map to one pair.
 */
package com.lantavia.evrovio.model.vpn

import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.Protocol

data class OPConnectionOptions(
    val selectedLocation: Map<String, String?>? = null,
    val selectedProtocol: Protocol = Protocol.Wireguard,
    val killSwitch: Boolean = false,
    val splitTunnelingWebsites: MutableList<String>? = null,
    val splitTunnelingApps: MutableList<String>? = null,
    val adBlocker: Boolean = false,
    val antiTracker: Boolean = false,
    val whitelistedAdsDomains: MutableList<String>? = null,
    val whitelistedTrackersDomains: MutableList<String>? = null,
    val essentialServices: Boolean = true,
    val localNetwork: Boolean = true,
    val security: Boolean = true,
) {

    companion object {
        /**
         * Only the first entry in the map's iteration order is kept, and an empty value becomes
         * null: {"a" to ""} gives Pair("a", null). An empty or null map gives null, and null lists
         * stay null.
         */
        fun copyAsConnectionOptions(options: OPConnectionOptions): ConnectionOptions = ConnectionOptions(
            selectedLocation = options.selectedLocation?.map { (k, v) -> Pair(k,v?.ifEmpty { null }) }?.firstOrNull(),
            selectedProtocol = options.selectedProtocol,
            killSwitch = options.killSwitch,
            splitTunnelingWebsites = options.splitTunnelingWebsites?.toSet(),
            splitTunnelingApps = options.splitTunnelingApps?.toSet(),
            adBlocker = options.adBlocker,
            antiTracker = options.antiTracker,
            whitelistedAdsDomains = options.whitelistedAdsDomains?.toSet(),
            whitelistedTrackersDomains = options.whitelistedTrackersDomains?.toSet(),
            security = options.security,
            essentialServices = options.essentialServices,
            localNetwork = options.localNetwork
        )
    }
}
