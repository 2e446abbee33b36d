package com.velvivia.wireguard.android.segregation

import android.content.Context
import com.velvivia.wireguard.android.backend.GoBackend
import com.velvivia.wireguard.android.backend.Tunnel
import config.Config
import logging.AppLogger
import app.notification.NotificationConfigView
import vpnsdk.R
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * GoBackend subclass that hands the connection notification over to [BackendVpnService]
 * and drops the service's foreground state when a tunnel is set down.
 */
internal class VpnBackend(private val context: Context) : GoBackend(context) {
    var status: Int = 0

    private val tag = "WireGuard/" + VpnBackend::class.java.simpleName

    override fun setState(
        tunnel: Tunnel?,
        state: Tunnel.State?,
        config: Config?
    ): Tunnel.State {
        // The state change runs first. The foreground is dropped only afterwards, and only for a
        // requested DOWN while the service is running.
        val newState = super.setState(tunnel, state, config)
        if (state == Tunnel.State.DOWN && vpnService.isDone) {
            // The tunnel is down, so the service no longer has to stay in the foreground
            try {
                // Waits at most 2 seconds for the service. On timeout it logs and rethrows as a
                // plain Exception carrying the start-error message.
                val op = vpnService[2, TimeUnit.SECONDS]
                (op as GoBackend.VpnService).stopForeground(true)
            } catch (e: TimeoutException) {
                AppLogger.error(context.getString(R.string.vpn_start_error), e)
                throw Exception(context.getString(R.string.vpn_start_error), e)
            }
        }
        return newState
    }

    /**
     * Stored statically, so it applies to every BackendVpnService instance and must be set before
     * any socket is protected.
     */
    internal fun onConnectionNotification(connectionNotification: NotificationConfigView) {
        BackendVpnService.setConnectionNotification(connectionNotification)
    }

    /** The name [com.vallazo.vpn.module.wireguard.api.connection.WireGuardConnection] hands the notification by. */
    fun setNotificationConfig(connectionNotification: NotificationConfigView) = onConnectionNotification(connectionNotification)

    /** The connection state code kept in [status] (0 disconnected, 1 connecting, 2 connected). */
    fun setConnectionState(state: Int) {
        status = state
    }

    fun getConnectionState(): Int = status
}
