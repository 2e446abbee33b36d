package com.lantavia.epaassdk.vpn

/**
 * The status of the VPN
 */
sealed class NotificationStatus {
    /**
     * The status of the VPN
     * @property state The current state of the VPN
     */
    class Status(val state: VpnState) : NotificationStatus()

    /**
     * Connected state information
     * @property downloadTrafficInfo The download traffic info
     * @property uploadTrafficInfo The upload traffic info
     * @property sessionStartTimestamp The session start timestamp
     * @property speedInfo The speed info
     */
    class Connected(
        val downloadTrafficInfo: Pair<Long, Long>,
        val uploadTrafficInfo: Pair<Long, Long>,
        val sessionStartTimestamp: Long,
        val speedInfo: TrafficInfo,
    ): NotificationStatus()

    /**
     * The traffic info
     * @property downloadBytes The download bytes
     * @property uploadBytes The upload bytes
     */
    data class TrafficInfo(val downloadBytes: Long = 0, val uploadBytes: Long = 0)
}
