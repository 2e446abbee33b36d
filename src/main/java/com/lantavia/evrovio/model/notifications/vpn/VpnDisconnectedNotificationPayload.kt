/*
 * Carries the error code string for a VPN-disconnected notification.
 */
package com.lantavia.evrovio.model.notifications.vpn

data class VpnDisconnectedNotificationPayload(
    val errorCode: String
)
