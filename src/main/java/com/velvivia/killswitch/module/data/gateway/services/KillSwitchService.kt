package com.velvivia.killswitch.module.data.gateway.services

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.killswitch.KillSwitchModule
import app.notification.binding.ServiceBinding
import app.notification.model.ServiceNotification
import di.ComponentHolder
import java.net.InetAddress
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.AppLogger

/**
 * The kill switch's blocking tunnel: a VPN interface at [KILL_SWITCH_ADDRESS] that routes all
 * traffic into itself and never reads it, so nothing leaves the device while it is up.
 * [START_KILL_SWITCH_SERVICE_ACTION] (or no action) establishes it in the foreground,
 * [STOP_KILL_SWITCH_SERVICE_ACTION] closes it and stops the service. A revoke (another VPN or the
 * user took the VPN over) also tells the kill switch module.
 */
class KillSwitchService : VpnService() {

    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    @set:Inject
    var serviceBinding: ServiceBinding? = null

    /** The open tunnel; null while the kill switch does not block. */
    var tunnel: ParcelFileDescriptor? = null
        private set

    override fun onCreate() {
        super.onCreate()
        ComponentHolder.component?.injectKillSwitch(this)
        if (ComponentHolder.component == null) {
            AppLogger.error("Dagger dependencies have not been created")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.debug("KillSwitchService.onStartCommand(intent=$intent)")
        when (intent?.action) {
            STOP_KILL_SWITCH_SERVICE_ACTION -> stopKillSwitch()
            else -> startKillSwitch()
        }
        return START_NOT_STICKY
    }

    private fun startKillSwitch() {
        scope.launch {
            serviceBinding?.killSwitchNotification()?.collect { model: ServiceNotification ->
                startForeground(model.id, model.notification)
            }
            if (tunnel == null) {
                tunnel = establishTunnel()
            }
        }
    }

    private fun establishTunnel(): ParcelFileDescriptor? =
        try {
            Builder()
                .setSession("Kill switch")
                .addAddress(InetAddress.getByName(KILL_SWITCH_ADDRESS), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
        } catch (e: Exception) {
            AppLogger.error(e, "The kill switch tunnel could not be established")
            null
        }

    private fun stopKillSwitch() {
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        tunnel?.close()
        tunnel = null
    }

    override fun onRevoke() {
        stopKillSwitch()
        KillSwitchModule.onKillSwitchRevoked()
        super.onRevoke()
    }

    override fun onDestroy() {
        closeTunnel()
        job.cancel()
        super.onDestroy()
    }
}
