/*
 * Holds one flag, disconnectTrigger, as the data of a VPN connection-state notification.
 */
package com.lantavia.evrovio.model.notifications.vpn

data class VpnConnectionStateNotificationPayload(
    val disconnectTrigger: Boolean
)
