/*
 * Extends the GoBackend VPN service to log creation and destruction, leave the foreground on
 * unbind or destroy, broadcast a local revocation intent, and enter the foreground with a shared
 * notification whenever a socket is protected. setConnectionNotification must run before protect,
 * since the lateinit field is read there.
 */
package com.velvivia.wireguard.android.segregation

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velvivia.wireguard.android.backend.GoBackend
import logging.AppLogger
import app.notification.NotificationConfigView

open class BackendVpnService : GoBackend.VpnService() {
    private val tag = "WireGuard/" + BackendVpnService::class.java.simpleName

    companion object {
        /**
         * Shared by every service instance; reading it before setConnectionNotification throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var connectionNotification: NotificationConfigView

        fun setConnectionNotification(connectionNotification: NotificationConfigView) {
            this.connectionNotification = connectionNotification
        }
    }

    override fun onCreate() {
        AppLogger.info(tag, "VPN Service (BackendVpnService) created")
        super.onCreate()
    }

    override fun onDestroy() {
        AppLogger.info(tag, "VPN Service (BackendVpnService) destroyed")
        stopForeground(true)
        super.onDestroy()
    }

    /**
     * Local receivers of the wrapper action learn of the revocation before the base class handles
     * it.
     */
    override fun onRevoke() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("com.wireguard.android.backend.BROADCAST_VPN_WRAPPER").apply {
                putExtra("com.wireguard.android.backend.BROADCAST_MESSAGE_VPN_REVOKED", true)
            }
        )
        super.onRevoke()
    }

    override fun onUnbind(intent: Intent): Boolean {
        stopForeground(true)
        return super.onUnbind(intent)
    }

    /**
     * Each protected socket re-posts the notification and re-enters the foreground under the same
     * id, so repeated calls replace the notification rather than add new ones.
     */
    override fun protect(socket: Int): Boolean {
        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(connectionNotification.notificationId, connectionNotification.notification)
        startForeground(connectionNotification.notificationId, connectionNotification.notification);

        return super.protect(socket)
    }
}
