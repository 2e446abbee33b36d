/*
 * Drives a WireGuard tunnel and is also the Tunnel the backend reports to. connect builds a Config
 * from the profile, registers a revoke receiver, sets the notification, reports code 1 and asks
 * the backend for UP. The backend's onStateChange then reports 2 for UP or 0 for DOWN to both the
 * dispatcher and the backend's stored code. disconnect unregisters the receiver and requests DOWN.
 * A revoke broadcast posts a notification and disconnects.
 */
package com.vallazo.vpn.module.wireguard.api.connection

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import config.Config
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationManagerCompat
import app.notification.NotificationConfigView
import resources.VpnStateResources
import app.vpn3.VpnConnection
import app.vpn3.VpnEventDispatcher
import com.velvivia.wireguard.android.backend.Tunnel
import com.velvivia.wireguard.android.segregation.VpnBackend as TunnelBackend
import logging.AppLogger

private const val TUNNEL_NAME = "WireGuardTunnel"

class WireGuardConnection(
    private val context: Context,
    private val vpnStateManager: VpnEventDispatcher,
    private val connectionNotification: NotificationConfigView,
    private val vpnRevokedNotification: NotificationConfigView,
    private val wireGuardConfiguration: WireGuardConfiguration
) : VpnConnection, Tunnel {
    private val backend = TunnelBackend(context)
    /**
     * The backend is handed this object, so its state changes arrive in onStateChange below.
     */
    private var tunnel: Tunnel = this
    private var tunnelName = TUNNEL_NAME
    /**
     * Records the last requested state, not the one the backend has confirmed.
     */
    private var tunnelState: Tunnel.State = Tunnel.State.DOWN
    @SuppressLint("ResourceType")
    override fun connect() {
        AppLogger.info("[VPN MODULE] - Wireguard connect")
        AppLogger.info("[VPN MODULE] - Getting vpn profile")
        val profile = wireGuardConfiguration.vpnProfile
        AppLogger.info("[VPN MODULE] - Profile $profile")
        AppLogger.info("[VPN MODULE] - Getting configuration")
        // Only the first peer is used. A profile with no peers passes null to addPeer.
        val config = Config.Builder()
            .setInterface(profile.clientInterface)
            .addPeer(profile.peers.firstOrNull())
            .setDomains(profile.domains)
            .build()
        AppLogger.info("[VPN MODULE] - Configuration $config")
        AppLogger.info("[VPN MODULE] - Registering broadcast")
        val intentFilter = IntentFilter("com.wireguard.android.backend.BROADCAST_VPN_WRAPPER")
        // Registered on each connect and removed in disconnect.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadCastOnRevokeReceiver, intentFilter)
        AppLogger.info("[VPN MODULE] - Broadcast registered")
        AppLogger.info("[VPN MODULE] - Setting notification config")
        AppLogger.debug("Tunnel created, starting VPN")
        backend.setNotificationConfig(connectionNotification)
        AppLogger.info("[VPN MODULE] - Notification config set ")
        AppLogger.info("[VPN MODULE] - Creating tunnel: tunnel name $tunnelName")
        // Code 1 means connecting. The dispatcher and the backend get the same number, and
        // getCurrentState reads the backend's.
        vpnStateManager.notifyStatsChanged(1, VpnStateResources.connecting)
        backend.setConnectionState(1)
        tunnelState = Tunnel.State.UP
        // Requests UP with the built config. disconnect requests DOWN with a null config.
        backend.setState(tunnel, tunnelState, config)
    }

    override fun disconnect() {
        AppLogger.info("[VPN MODULE] - Wireguard disconnect")
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadCastOnRevokeReceiver)
        tunnelState = Tunnel.State.DOWN
        backend.setState(tunnel, tunnelState, null)
    }

    /**
     * Returns the code last stored through setConnectionState: 0, 1 or 2 as set in this class.
     */
    override fun getCurrentState(): Int = backend.getConnectionState()

    override fun getName() = tunnelName

    @SuppressLint("ResourceType")
    override fun onStateChange(newState: Tunnel.State) {
        // States other than UP and DOWN change neither the dispatcher nor the stored code.
        when (newState) {
            Tunnel.State.UP -> {
                vpnStateManager.notifyStatsChanged(2, VpnStateResources.connected)
                backend.setConnectionState(2)
            }

            Tunnel.State.DOWN -> {
                vpnStateManager.notifyStatsChanged(0, VpnStateResources.disconnected)
                backend.setConnectionState(0)
            }

            else -> {
            }
        }
    }

    private val broadCastOnRevokeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extra key checked here differs from the action string the receiver is registered
            // for in connect.
            if (intent.hasExtra("com.wireguard.android.backend.BROADCAST_MESSAGE_VPN_REVOKED")) {
                onConnectionRevoked()
            }
        }
    }

    private fun onConnectionRevoked() {
        val notificationManager = NotificationManagerCompat.from(context)
        // The notification is posted before disconnecting, so it appears even when disconnect then
        // throws.
        notificationManager.notify(vpnRevokedNotification.getNotificationId(), vpnRevokedNotification.getNotification())
        try {
            disconnect()
        } catch (e: IllegalStateException) {
            AppLogger.error(e, "Could not disconnect when VPN permissions were revoked, no tunnel is up to take down")
        }
    }
}
