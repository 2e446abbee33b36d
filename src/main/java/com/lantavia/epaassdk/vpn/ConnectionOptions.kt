/*
 * Immutable VPN connection settings whose defaults use the Hydra protocol, leave location unset,
 * turn off the kill switch and blocking features, and keep essential services and local network
 * on. The data class's copy() changes single fields.
 */
package com.lantavia.epaassdk.vpn

data class ConnectionOptions(
  val selectedLocation: Pair<String, String?>? = null,
  val selectedProtocol: Protocol = Protocol.Hydra,
  val killSwitch: Boolean = false,
  val splitTunnelingWebsites: Set<String>? = null,
  val splitTunnelingApps: Set<String>? = null,
  val adBlocker: Boolean = false,
  val antiTracker: Boolean = false,
  val security: Boolean = false,
  val ncc: Boolean = false,
  val whitelistedAdsDomains: Set<String>? = null,
  val whitelistedTrackersDomains: Set<String>? = null,
  val essentialServices: Boolean = true,
  val localNetwork: Boolean = true,
  val ignoreMigration: Boolean = false
)
