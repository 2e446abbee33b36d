/*
 * Runs the device VPN as a foreground service. onCreate promotes it to foreground at once. The
 * first onStartCommand creates the network monitor and swaps in a new VpnController2 on a
 * background thread; later start commands only refresh the existing controller. Controller swaps,
 * stops and destruction all synchronize on the VpnController object, which guards the controller
 * field across threads. Transaction results and controller health are reported through
 * VpnController.updateState, and stopVpn and onDestroy mark the VPN disabled in VpnStateStore.
 */
package com.lantavia.ids.service

import com.lantavia.ids.FirewallManager
import app.core.NotificationChannel2
import app.core.NotificationHelper
import app.core.StringRes
import app.core.VpnStateStore
import welvito.VpnController2
import zenrivio.VpnLifecycleHelper
import app.filter.NetworkUtils
import app.storage.HashUtils
import logging.AppLogger
import transaction.TransactionStatus

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.view.accessibility.AccessibilityManager

import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.wp.IOpenCloseTrafficObserver
import com.lantavia.epaassdk.wp.ITrafficObserver

import java.io.IOException

/**
 * LocalVPNService implements the VpnService API that:
 * - keeps the whitelisted applications and itself out of the tunnel
 * - registers a network change monitor to react when underlying networks in the system are changed
 * - constructs the VPN controller and starts it
 */
class LocalVPNService : VpnService(), NetworkChangeMonitor.NetworkListener {
    /**
     * Stays null until the first onStartCommand; whether it is set is what separates a first start
     * from a repeat start.
     */
    private var networkMonitor: NetworkChangeMonitor? = null

    /**
     * NEW is reported on each start command, WORKING after a completed transaction with a server
     * IP, and FAILING on other failed transactions or when the controller reports it is not
     * working.
     */
    enum class VpnState2 {
        NEW, WORKING, FAILING
    }

    // Created when vpn is started and closed when vpn is stopped
    private var controller: VpnController2? = null
    private var lifecycleHelper: VpnLifecycleHelper? = null
    private var notificationManager: NotificationManager? = null
    private var activityManager: ActivityManager? = null
    private var accessibilityManager: AccessibilityManager? = null
    private var keyguardManager: KeyguardManager? = null
    /**
     * It is only stored here for callers to read back; unlike the open-close observer, it is not
     * passed to the controller.
     */
    private var trafficObserver: ITrafficObserver? = null
    /**
     * Kept here so that every controller created in restartVpn receives the same observer.
     */
    private var openCloseTrafficObserver: IOpenCloseTrafficObserver? = null
    /**
     * Set from outside through setVpnInterface, and closed in stopVpn.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Set under the VpnController lock in onDestroy; a queued restart thread reads it and then
     * skips creating a controller.
     */
    @Volatile
    private var destroyed = false

    /**
     * The field is copied to a local first, so a concurrent swap cannot replace it between the
     * null check and isWorking.
     */
    private fun checkVpnFailing() {
        val controller = controller
        if (controller != null && !controller.isWorking()) {
            VpnController.updateState(VpnState2.FAILING)
        }
    }

    private fun isServerIpEmpty(serverIp: String?): Boolean {
        return serverIp == null || serverIp.isEmpty()
    }

    private fun createController(): VpnController2 {
        return VpnController2.create(this)
    }

    /**
     * Cancels notifications 10001 and 10002; the disconnected notification 10003 is left showing.
     */
    private fun clearNotifications() {
        NotificationHelper.cancelNotification(
            this@LocalVPNService,
            10002
        )
        NotificationHelper.cancelNotification(
            this@LocalVPNService,
            10001
        )
    }

    fun setTrafficObserver(observer: ITrafficObserver) {
        trafficObserver = observer
    }

    /**
     * Also passes the observer to the running controller, if there is one, so the change takes
     * effect without a restart; null detaches it.
     */
    fun setOpenCloseTrafficObserver(observer: IOpenCloseTrafficObserver?) {
        openCloseTrafficObserver = observer
        controller?.setOpenCloseTrafficObserver(observer)
    }

    fun getOpenCloseTrafficObserver(): IOpenCloseTrafficObserver? {
        return openCloseTrafficObserver
    }

    fun getTrafficObserver(): ITrafficObserver? {
        return trafficObserver
    }

    fun clearTrafficObserver() {
        trafficObserver = null
    }


    /**
     * Hands the new underlying networks to the current controller's network handler; nothing
     * happens when no controller exists.
     */
    override fun onNetworksChanged(networks: NetworkChangeMonitor.UnderlyingNetworks?) {
        val currentObserver = controller?.getNetworkHandler()
        currentObserver?.onNetworksChanged(networks)
    }

    override fun onNetworksLost() {
        AppLogger.info("#onNetworkDisconnected: Underlying networks set to null, controller-state set to failing")
        // With no underlying networks set, the system routes the tunnel over its default network.
        setUnderlyingNetworks(null)
        VpnController.updateState(null)
    }

    fun isControllerRunning(): Boolean {
        return controller != null
    }

    /**
     * Returns a builder that lets apps bypass the tunnel and starts with no underlying networks.
     * On Android 10 and later it is marked unmetered. It excludes the whitelisted packages, unless
     * all apps are to be filtered, and always tries to exclude this app itself.
     */
    fun buildVpn(): Builder {
        val builder = Builder().allowBypass()
        builder.setUnderlyingNetworks(null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        try {
            // Exclude listed packages
            val excludedPackages = FirewallManager.getInstance().whitelistedAppList
            if (!NetworkUtils.shouldFilterAllApps(this)) {
                // A package that is not installed is logged and skipped, so the remaining packages
                // are still excluded.
                for (excludedPackage in excludedPackages) {
                    try {
                        builder.addDisallowedApplication(excludedPackage)
                        AppLogger.info("Excluded package - $excludedPackage")
                    } catch (e: PackageManager.NameNotFoundException) {
                        AppLogger.warn("cannot exclude package - $excludedPackage")
                    }
                }
            }

            // This is to exclude self
            builder.addDisallowedApplication(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            // If excluding this app fails, the builder is still returned, only without that
            // exclusion.
            AppLogger.warn("cannot exclude the dns proxy app")
        }
        return builder
    }

    /**
     * COMPLETE with a non-empty serverIp reports WORKING. COMPLETE with an empty IP and CANCELED
     * leave the state unchanged. Every other status reports FAILING.
     */
    fun recordTransaction(status: TransactionStatus, serverIp: String) {
        AppLogger.debug("Record Transaction: status as $status")

        if (status == TransactionStatus.COMPLETE) {
            if (!isServerIpEmpty(serverIp)) {
                VpnController.updateState(VpnState2.WORKING)
            }
        } else if (status == TransactionStatus.CANCELED) {
            return
        } else {
            VpnController.updateState(VpnState2.FAILING)
        }
    }

    fun setVpnInterface(descriptor: ParcelFileDescriptor) {
        this.vpnInterface = descriptor
    }

    /**
     * Clears the enabled flag, stops the controller, closes the tunnel descriptor, and leaves
     * foreground before stopping the service; the disconnected notification is shown only when the
     * user did not ask for the stop.
     */
    fun stopVpn(userInitiated: Boolean) {

        VpnStateStore.getInstance(this).setVpnEnabled(false)


        // Only show disconnected notification when needed.
        if (!userInitiated) {
            showDisconnectedNotification()
        }

        // Stop vpn controller
        stopVpnController()

        // A failure to close is only logged, so the service still leaves foreground and stops.
        try {
            // close the tun interface.
            vpnInterface?.close()
        } catch (e: IOException) {
            AppLogger.error("Error closing ParcelFileDescriptor: " + e.message)
        }

        stopForeground(true)
        stopSelf()

        AppLogger.info("Stop Foreground")
    }

    /**
     * After the stop, the open-close observer is detached, so the stopped controller keeps no
     * reference to it.
     */
    private fun stopVpnController() {
        synchronized(VpnController) {
            if (controller != null) {
                controller?.stop()
                controller?.setOpenCloseTrafficObserver(null)
                controller = null

                AppLogger.info("Stop vpn adapter/controller")
            }
        }
    }

    /**
     * Refreshes the running controller and then reports FAILING if it says it is not working;
     * updateServerConnection calls this on a separate thread.
     */
    fun updateVpnState() {
        controller?.refresh(2L, 0L, 0L)
        this@LocalVPNService.checkVpnFailing()
    }

    private fun showDisconnectedNotification() {
        val actionIntent = packageManager.getLaunchIntentForPackage(packageName)

        if (actionIntent != null) {
            // CLEAR_TOP with SINGLE_TOP brings back an activity that is already running instead of
            // stacking a new one; the extra marks the launch as coming from a disconnect.
            actionIntent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            actionIntent.putExtra("disconnected", true)
        }

        // Set the info for the views that show in the notification panel.
        val notificationPendingIntent = PendingIntent.getActivity(
            this,
            HashUtils.javaStringHash("disconnected"),
            actionIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notificationStatus: String = getString(StringRes.vpn_disconnected_notification)
        val notificationContent: String = getString(StringRes.vpn_disconnected_notification_content)
        // Shown with id 10003 as a heads-up notification that cancels itself when tapped and is
        // not ongoing.
        NotificationHelper.showNotification(
            this,
            "SECURITY",
            10003,
            notificationStatus,
            notificationContent,
            NotificationChannel2.DEFAULT,
            autoCancel = true,
            onGoing = false,
            visibility = true,
            contentIntent = notificationPendingIntent,
            deleteIntent = null,
            headsUpNotification = true
        )

        // Cancel the other VPN notifications.
        clearNotifications()
    }

    /**
     * Registers this service with VpnController and goes foreground at once. It uses the FentaRel
     * notification and id from the config when these are present; otherwise it uses a built
     * notification and id 10000.
     */
    override fun onCreate() {
        lifecycleHelper = VpnLifecycleHelper(this)
        VpnController.setService(this)

        val config = EvroVioProvider.getConfig()
        val notification: Notification =
            config?.fentaRel?.notification
                ?: NotificationHelper.buildForegroundNotification(this)
        val notifId = config?.fentaRel?.notifId
            ?: 10000
        startForeground(notifId, notification)
    }

    private fun restartVpn(dnsModeL: Long, firewallModeL: Long) {
        // The controller swap runs on a new thread while holding the lock, and is skipped once
        // the service has been destroyed.
        Thread(Runnable { synchronized(VpnController) {
                if (destroyed) return@Runnable
                // The new controller is created and given the observer before the old one is
                // stopped; the old controller then loses its observer reference.
                val oldController = controller
                controller = createController()
                controller?.setOpenCloseTrafficObserver(openCloseTrafficObserver)

                if (oldController != null) {
                    oldController.stop()
                    oldController.setOpenCloseTrafficObserver(null)
                }

                AppLogger.info("restartVpn? " + (controller != null))
                if (controller != null) {
                    // Both modes go straight to the new controller, and checkVpnFailing reports
                    // FAILING right away if the controller is not working.
                    controller?.start(dnsModeL, firewallModeL)
                    checkVpnFailing()
                } else {
                    stopVpn(false)
                }
            } }, "restartvpn-onCommand").start()
    }

    override fun onDestroy() {
        // The flag is cleared before the lock is taken. Under the lock, destroyed is set so that
        // queued restarts bail out, and the service unregisters from VpnController.
        VpnStateStore.getInstance(this).setVpnEnabled(false)
        synchronized(VpnController) {
            AppLogger.debug("Destroying DNS VPN service")
            destroyed = true

            if (networkMonitor != null) networkMonitor?.stop()
            VpnController.setService(null)
            stopForeground(true)
            if (controller != null) {
                // userInitiated is false here, so the disconnected notification is shown, and
                // stopSelf runs again from inside onDestroy.
                stopVpn(false)
            }
            controller?.setOpenCloseTrafficObserver(null)

            // On Android 11 and later, also stops and deletes any platform VPN profile this app
            // has provisioned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AppLogger.debug("Stopping VPN Profile")
                val vpnManager = getSystemService(Context.VPN_MANAGEMENT_SERVICE) as VpnManager
                vpnManager.stopProvisionedVpnProfile()
                vpnManager.deleteProvisionedVpnProfile()
            }
        }
    }

    /**
     * System services are fetched again on every start command. A first start creates the monitor,
     * schedules a restart with modes 2 and 0, marks the VPN enabled and forces a network update.
     * START_REDELIVER_INTENT asks the system to restart the service with its last intent if it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        accessibilityManager =
            getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        synchronized(VpnController) {
            VpnController.updateState(VpnState2.NEW)
            AppLogger.debug("Registering the shared pref changes with the vpn service")
            AppLogger.debug("onStart command - start as foreground service. ")

            if (networkMonitor == null) {
                networkMonitor = NetworkChangeMonitor(this, this)

                restartVpn(2L, 0L)
                VpnStateStore.getInstance(this).setVpnEnabled(true)

                // Register the network monitor once the controller restart has been scheduled.
                networkMonitor?.forceUpdate()
                return START_REDELIVER_INTENT
            } else {
                updateServerConnection()
            }
        }
        return START_REDELIVER_INTENT
    }

    /**
     * Called while onStartCommand already holds the lock; the monitor is reentrant, so this does
     * not block. The refresh itself runs on a new thread outside the lock.
     */
    private fun updateServerConnection() {
        synchronized(VpnController) {
            if (networkMonitor != null) {
                Thread(Runnable {
                        updateVpnState()
                    }, "updateServerConnection-onStartCommand").start()
            } else {
                AppLogger.warn("cannot spawn sever update, no connection monitor")
            }
        }
    }
}
