package vpn.strongswan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.notification.NotificationConfigView
import app.profile.ProfileConfig
import app.profile.ProfileDataSource
import app.vpn3.VpnConnection
import app.vpn3.VpnEventDispatcher
import status.VpnStatusIds
import com.cyvano.vpn.module.strongswan.api.service.VPNModuleStrongSwanVpnStateService
import logging.AppLogger
import network.VpnOptions
import org.strongswan.android.logic.VpnStateService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * StrongSwan VPN connection. Takes the network state provider, the notifications shown by the service and the user
 * profile for the connection.
 * <p>
 * The connection is made through the StrongSwan state service, which is bound when this object is created.
 */
class StrongSwanConnection(
        private val context: Context,
        private val vpnStateManager: VpnEventDispatcher,
        private val networkStateProvider: VpnOptions,
        private val notificationConfiguration: NotificationConfigView,
        private val revokedNotification: NotificationConfigView,
        private val vpnProfile: ProfileConfig
) : VpnConnection, VpnStateServiceHolder, VpnStateService.VpnStateListener {


    // Connection state as reported to the state manager: 0 disconnected, 1 connecting, 2 connected
    @Volatile
    private var currentState: Int = 0

    /**
     * Null until the service binds. It is written from the binding callback and read by the other
     * methods, hence volatile.
     */
    @Volatile
    private var vpnStateService: VPNModuleStrongSwanVpnStateService? = null

    /**
     * Property initializers run in declaration order, so this exists before the init block passes
     * it to bindService.
     */
    private val serviceConnection: VpnStateServiceConnection = VpnStateServiceConnection(this)

    /**
     * Set when connect() runs before the service is bound. setVpnStateService consumes it and
     * starts the connection then.
     */
    private val connectPending: AtomicBoolean = AtomicBoolean(false)

    /**
     * Assigned only after bindService in init, so every use goes through `lock?.` and tolerates
     * null.
     */
    private val lock: ReentrantLock?

    /**
     * Creates a connection object without actually making the connection. Will do the service binding on construction.
     */
    init {
        AppLogger.info("StrongSwanConnection($this) init Thread:" + Thread.currentThread())
        context.bindService(
                Intent(context, VPNModuleStrongSwanVpnStateService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
        )
        lock = ReentrantLock()
    }

    /**
     * Builds a bundle from the user profile to hand into the service.
     *
     * @param profile the user profile
     * @return the bundle of profile attributes
     */
    private fun buildProfileBundle(profile: ProfileConfig): Bundle {
        return Bundle().apply {
            putString("_uuid", profile.uuid.toString())
            putString("username", profile.signature)
            putString("password", profile.checksum)
            // The port is only put when maxVersion is non-null. toInt() truncates any fraction.
            profile.maxVersion?.toInt()?.also { putInt("port", it) }
            // Empty or null lists are left out of the bundle rather than sent as empty strings.
            profile.tags?.also { if (it.isNotEmpty()) putString("split_tunneling", it.toString()) }
            profile.packageList?.also { if (it.isNotEmpty()) putString("domains_list", it.toString()) }
        }
    }

    /**
     * Starts the connection. If the network is not available the connection isn't attempted and the state is reported
     * as disconnected. Otherwise the user profile is stored in the profile data source and handed to the service.
     */
    private fun startConnection() {
        if (networkStateProvider.getNetworkState() == 2) {
            AppLogger.info("[VPN MODULE] - Network not available")
            vpnStateManager.notifyStatsChanged(
                    0,
                    VpnStatusIds.OS_COULDNT_ESTABLISH_VPN_CONNECTION
            )
            currentState = 0
            return
        }

        vpnStateManager.notifyStatsChanged(
                1,
                VpnStatusIds.SNX_CONNECTING_TO_INTERNET
        )

        AppLogger.info("[VPN MODULE] - Opening data source")
        // The profile is upserted by uuid (updated if found, inserted otherwise), and the source
        // is closed before the service is asked to connect.
        val dataSource = ProfileDataSource(context)
        dataSource.open()
        if (dataSource.findByUuid(vpnProfile.uuid) != null) {
            dataSource.update(vpnProfile)
        } else {
            dataSource.insert(vpnProfile)
        }
        dataSource.close()

        AppLogger.info("[VPN MODULE] - Connecting to service")
        try {
            // ReentrantLock, so this nests inside the hold already taken by connect() or
            // setVpnStateService(). Each lock() is paired with one unlock().
            lock?.lock()
            // If no service is bound at this point, the connect request is silently skipped.
            vpnStateService?.connect(buildProfileBundle(vpnProfile), true)
        } finally {
            if (lock != null && lock.isLocked)
                lock.unlock()
        }

        // The request has now been handed over, so a later bind must not start it again.
        connectPending.set(false)
    }

    /**
     * Called by the service connection once the service has bound. Replaces any previous service, registers this object
     * as its listener and starts the connection if a connect request is pending.
     *
     * @param stateService reference to the service object
     */
    override fun setVpnStateService(stateService: VpnStateService?) {
        try {
            AppLogger.info("[VPN MODULE] - StrongSwanConnection($this) setting vpnStateService: $stateService,Thread: ${Thread.currentThread()}")
            lock?.lock()

            // A previous service is unregistered first, so only one service reports to this
            // listener. The binding stays: this same connection reports the service that follows.
            vpnStateService?.run {
                unregisterListener(this@StrongSwanConnection)
            }

            // The bound service must be the module subclass, which takes the notification configs.
            // Null (the service disconnected) leaves no service until it binds again.
            vpnStateService = (stateService as VPNModuleStrongSwanVpnStateService?)?.apply {
                connectionNotification = notificationConfiguration
                vpnRevokedNotification = revokedNotification
                registerListener(this@StrongSwanConnection)
            }

            // compareAndSet lets only one caller start a pending connection.
            if (connectPending.compareAndSet(true, false)) {
                startConnection()
            }
        } finally {
            if (lock != null && lock.isLocked)
                lock.unlock()
        }
    }

    @Synchronized
    override fun connect() {
        AppLogger.info("[VPN MODULE] - StrongSwan connect")
        try {
            lock?.lock()
            // If the service is bound, connect now. Otherwise leave the request pending until
            // setVpnStateService runs.
            vpnStateService?.also {
                startConnection()
            } ?: connectPending.set(true)
        } finally {
            if (lock != null && lock.isLocked)
                lock.unlock()
        }
    }


    @Synchronized
    override fun disconnect() {
        AppLogger.info("[VPN MODULE] - StrongSwan disconnect")

        try {
            lock?.lock()
            // Only CONNECTING or CONNECTED services are told to disconnect. Any other state, or no
            // service, is a no-op.
            when (vpnStateService?.state) {
                VpnStateService.State.CONNECTING, VpnStateService.State.CONNECTED -> {
                    vpnStateService?.disconnect()
                }
                else -> {}
            }
        } finally {
            if (lock != null && lock.isLocked)
                lock.unlock()
        }
    }


    /**
     * Get the current state of the StrongSwan connection
     *
     * @return the connection state
     */
    override fun getCurrentState(): Int {
        // Volatile read without the lock. The value may change right after it is returned.
        return currentState
    }

    /**
     * From the state listener class. Maps the state of the service to a connection state and status id and reports
     * them to the state manager.
     */
    override fun stateChanged() {
        AppLogger.info("[VPN MODULE] - StrongSwanConnection($this) stateChanged ${vpnStateService?.state}, Thread:${Thread.currentThread()}")

        val state =
                when (vpnStateService?.state) {
                    VpnStateService.State.CONNECTING -> Pair(1, VpnStatusIds.SNX_CONNECTING_TO_INTERNET)
                    VpnStateService.State.CONNECTED -> Pair(
                            2, VpnStatusIds.STATS_SSX_CONNECTED_VIA_INTERNET)
                    // DISCONNECTING is already reported as 0, the same as DISABLED.
                    VpnStateService.State.DISABLED,
                    VpnStateService.State.DISCONNECTING -> Pair(
                            0, VpnStatusIds.CLIENT_HAS_BEEN_DISCONNECTD)
                    else -> null
                }

        // Unmapped states, or no service, leave currentState unchanged and report nothing.
        state?.let {
            currentState = it.first
            vpnStateManager.notifyStatsChanged(it.first, it.second)
        }
    }

}
