/*
 * Extends the strongSwan state service. connect starts StrongSwanService as a foreground service
 * with profile extras and listens for the revoke broadcast that StrongSwanService sends.
 * disconnect stops listening and sends a disconnect action. Callers set both notification fields:
 * StrongSwanService reads connectionNotification, and the revoke receiver posts
 * vpnRevokedNotification.
 */
package com.cyvano.vpn.module.strongswan.api.service

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import errors.NotImplementedException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import app.notification.NotificationConfigView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import logging.AppLogger
import org.strongswan.android.logic.VpnStateService

class VPNModuleStrongSwanVpnStateService : VpnStateService() {
    /**
     * Read by StrongSwanService.addNotification. While null, no foreground notification is shown.
     */
    var connectionNotification: NotificationConfigView? = null

    var vpnRevokedNotification: NotificationConfigView? = null

    private val revokeReceiver = VpnRevokedReceiver()

    private inner class VpnRevokedReceiver : BroadcastReceiver() {
        // Only a CONNECTED or CONNECTING state posts the optional revoke notification and
        // disconnects. Any other state ignores the broadcast.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("com.cyvano.vpn.module.strongswan.api.service.VPN_REVOKED")) {
                when (state) {
                    State.CONNECTED, State.CONNECTING -> {
                        AppLogger.warn("VPN permission revoked")
                        vpnRevokedNotification?.let {
                            val notificationManager = NotificationManagerCompat.from(context)
                            notificationManager.notify(it.getNotificationId(), it.getNotification())
                        }
                        disconnect()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun connect(profileInfo: Bundle?, fromScratch: Boolean) {
        // When profileInfo is null, uuid and password come from mProfile, which must then be set.
        val effectiveProfileInfo = if (profileInfo == null) {
            Bundle().apply {
                putString("_uuid", mProfile.uuid.toString())
                putString("password", mProfile.password)
            }
        } else profileInfo
        val intent = Intent(
            this, StrongSwanService::class.java
        )

        // A fresh connect resets the timeout provider. A retry instead marks the bundle, and this
        // writes into the caller's Bundle when one was passed.
        if (fromScratch) {
            mTimeoutProvider.reset()
        } else {
            effectiveProfileInfo.putBoolean("retry", true)
        }

        intent.putExtras(effectiveProfileInfo)
        // On Android 8 and later, the started service must call startForeground, which
        // StrongSwanService does in showNotification.
        ContextCompat.startForegroundService(this, intent)
        val intentFilter = IntentFilter("com.cyvano.vpn.module.strongswan.api.service.BROADCAST_VPN_WRAPPER")
        LocalBroadcastManager.getInstance(this).registerReceiver(revokeReceiver, intentFilter)
    }

    override fun disconnect() {
        // LocalBroadcastManager ignores a receiver that is not registered, so disconnect without a
        // prior connect does not fail here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(revokeReceiver)
        resetRetryTimer()
        setError(VpnStateService.ErrorState.NO_ERROR)
        val intent = Intent(this, StrongSwanService::class.java)
        // Sends the request to StrongSwanService as an intent action rather than calling it
        // directly.
        intent.action = "org.strongswan.android.CharonVpnService.DISCONNECT"
        startService(intent)
    }

    /**
     * Any call throws.
     */
    override fun reconnect() = throw NotImplementedException("reconnect not implemented yet")
}
