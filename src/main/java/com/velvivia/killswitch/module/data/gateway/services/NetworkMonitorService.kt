/*
 * Runs as an Android service that hands kill-switch monitoring to an injected KillSwitchManager,
 * driven by start and stop intent actions. onCreate injects dependencies and attaches the service
 * to the manager. Start launches onStartService, while stop and onDestroy tell the manager to
 * stop, detach it, leave the foreground and cancel the shared job. Through MonitorService, the two
 * observers collect notification models from the binding and either post them or promote the
 * service to the foreground.
 */
package com.velvivia.killswitch.module.data.gateway.services

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.notification.binding.ServiceBinding
import app.notification.model.ServiceNotification as NotificationModel
import app.killswitch.control.KillSwitchManager
import app.killswitch.control.MonitorService
import di.ComponentHolder
import logging.AppLogger
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NetworkMonitorService : Service(), MonitorService {

    /**
     * Every launch in scope shares this job, so cancelling it ends all pending monitor coroutines.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * These stay null when the component is absent, and the ?. calls on them then do nothing.
     */
    @set:Inject
    var serviceBinding: ServiceBinding? = null

    @set:Inject
    var notificationManager: NotificationManager? = null

    @set:Inject
    var killSwitchManager: KillSwitchManager? = null

    private fun startMonitor() {
        scope.launch {
            killSwitchManager?.onStartService()
        }
    }

    private fun stopMonitor() {
        scope.launch {
            killSwitchManager?.onStopService()
            killSwitchManager?.detachService()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // This runs last because it also cancels the coroutine running these steps.
            job.cancel()
        }
    }

    /**
     * Suspends for as long as the flow emits, and a model reusing a shown id replaces that
     * notification.
     */
    override suspend fun observeNotifications() {
        serviceBinding
            ?.networkMonitorNotification()
            ?.collect { model: NotificationModel ->
                notificationManager?.notify(
                    model.id, model.notification
                )
            }
    }

    /**
     * Each emitted model calls startForeground again with its own id and notification.
     */
    override suspend fun observeForeground() {
        serviceBinding
            ?.networkMonitorNotification()
            ?.collect { model: NotificationModel ->
                startForeground(model.id, model.notification)
            }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun stop() = stopMonitor()

    override fun onCreate() {
        super.onCreate()

        ComponentHolder.component?.injectNetworkMonitor(this)
        // Injection has to come first, or the manager is still null and the attach is skipped.
        killSwitchManager?.attachService(this)
        if (ComponentHolder.component == null) {
            AppLogger.error("Dagger dependencies have not been created")
        }
    }

    override fun onDestroy() {
        // The stop steps are dispatched on the main thread, so they run after onDestroy returns.
        stopMonitor()
        super.onDestroy()
    }

    @Suppress("ReturnCount")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.debug("NetworkMonitorService.onStartCommand(intent=$intent)")

        // Every branch returns START_NOT_STICKY, and any other action is ignored.
        when (intent?.action) {
            // A missing intent or action also starts monitoring
            START_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION, null -> {
                startMonitor()
                return START_NOT_STICKY
            }
            STOP_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION -> {
                stopMonitor()
                return START_NOT_STICKY
            }
            else -> return START_NOT_STICKY
        }
    }
}
