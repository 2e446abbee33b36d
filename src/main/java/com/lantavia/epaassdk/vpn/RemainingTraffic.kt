package com.lantavia.epaassdk.vpn

/**
 * Remaining traffic info
 * @property availableTraffic The available traffic
 * @property trafficLimit The traffic limit
 */
data class RemainingTraffic(val availableTraffic: Long, val trafficLimit: Long)
