/*
 * Holds a VPN profile and two notifications and builds a WireGuardConnection from them. As a data
 * class, its equality and copy use only these three properties.
 */
package com.vallazo.vpn.module.wireguard.api.connection

import android.content.Context
import app.notification.NotificationConfigView
import app.vpn3.VpnEventDispatcher
import obtatec.VpnConnectionFactory
import network.VpnOptions
import vpn.profile.VpnProfile

data class WireGuardConfiguration(
    val vpnProfile: VpnProfile,
    private val connectionNotification: NotificationConfigView,
    private val vpnRevokedNotification: NotificationConfigView
) : VpnConnectionFactory<WireGuardConnection> {
    override fun createVpnConnection(
        context: Context,
        vpnStateManager: VpnEventDispatcher,
        networkStateProvider: VpnOptions
    ): WireGuardConnection {
        // Passes itself along, so the connection reads vpnProfile when connect runs.
        return WireGuardConnection(
            context,
            vpnStateManager,
            connectionNotification,
            vpnRevokedNotification,
            this
        )
    }
}
