package com.lantavia.evrovio.model.vpn.events

import com.lantavia.epaassdk.vpn.NotificationStatus
import com.lantavia.epaassdk.vpn.VpnState

/**
 * The plugin's form of the SDK's VPN notification status, as it is serialised for the Dart side.
 */
sealed class OPNotificationStatus {
    /** The VPN's state while it is not connected. */
    data class OPStatus(val state: VpnState) : OPNotificationStatus()

    /**
     * A connected session: traffic maps keep the SDK's (bytes, bytes) pair as their only entry.
     */
    data class OPConnected(
        val downloadTrafficInfo: Map<Long, Long>,
        val uploadTrafficInfo: Map<Long, Long>,
        val sessionStartTimestamp: Long,
        val speedInfo: NotificationStatus.TrafficInfo,
    ) : OPNotificationStatus()
}
