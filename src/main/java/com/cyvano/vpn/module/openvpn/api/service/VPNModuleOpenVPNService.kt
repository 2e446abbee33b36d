/*
 * Runs the OpenVPN tunnel as an Android service and replaces its notification, network-change and
 * binder handling. Every bind returns binderStub, and a bind with the start action also captures
 * the parent's binder, which getOpenVpnBinder later returns. A notification stored through
 * setNotification is shown in the foreground on each later onStartCommand. For an OpenVpnProfile,
 * onSetManagement installs a NetworkChangeHandler whose flags later decide the MTU in
 * onInterfaceConfigured, and disconnect reasons arrive in onDisconnected.
 */
package com.cyvano.vpn.module.openvpn.api.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.IBinder
import android.os.Parcel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.platform.Logger
import vpn.network.DisconnectListener
import vpn.network.ForegroundNotifier
import vpn.network.NetworkChangeHandler
import openvpn.ConnectionStatus
import openvpn.IOpenVpnBinder
import openvpn.IOpenVpnService
import openvpn.OpenVpnManagement
import openvpn.OpenVpnService
import openvpn.ServiceHelper
import profiles.OpenVpnProfile

/**
 * OpenVPN service
 */
class VPNModuleOpenVPNService : OpenVpnService(), IOpenVpnService, DisconnectListener {

    private val notificationManager = ForegroundNotifier()

    /**
     * Held until the next onStartCommand shows it, and cleared together with notificationId in
     * onDestroy.
     */
    private var pendingNotification: Notification? = null
    private var notificationId: Int = 0
    /**
     * Set only by onBind for the start action, so it is null before such a bind and again after
     * onDestroy.
     */
    private var openVpnBinder: IOpenVpnBinder? = null

    /**
     * Forwards the IOpenVpnService calls to the enclosing service, so remote callers work on the
     * same state as local ones.
     */
    private inner class BinderStub : IOpenVpnService.Stub() {
        override fun getOpenVpnBinder(): IOpenVpnBinder {
            return this@VPNModuleOpenVPNService.getOpenVpnBinder()
        }

        override fun setNotification(id: Int, notification: Notification) {
            this@VPNModuleOpenVPNService.setNotification(id, notification)
        }

        override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int
        ): Boolean {
            // A dedicated transaction code revokes the VPN
            if (code == REVOKE_TRANSACTION_CODE) {
                onRevoke()

                // Returning true marks the transaction as handled, so the parent stub never sees
                // this code.
                return true
            }
            // Every other code goes through the normal stub dispatch.
            return super.onTransact(code, data, reply, flags)
        }
    }

    private val binderStub = BinderStub()

    override fun getOpenVpnBinder(): IOpenVpnBinder {
        // Throws if no bind with the start action has happened since creation or since the last
        // onDestroy.
        return openVpnBinder!!
    }

    /**
     * Synchronized on the service instance, so concurrent management callbacks run one at a time.
     */
    @Synchronized
    override fun onSetManagement(management: OpenVpnManagement) {
        // Only an OpenVpnProfile carries the reconnect and MTU flags; any other profile keeps the
        // parent's handling.
        if (profile is OpenVpnProfile) {
            val ovpnProfile = profile as OpenVpnProfile

            val intentFilter = IntentFilter()

            intentFilter.apply {
                addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            }

            // firstCheck becomes the mobile MTU override flag that onInterfaceConfigured reads
            // back through getOverrideMobileMtu.
            networkHandler = NetworkChangeHandler(
                management = management,
                delegateManagement = this,
                shouldReconnectOnDifferentNetwork = ovpnProfile.reconnectOnDifferentNetwork,
                shouldOverrideMobileMtu = ovpnProfile.firstCheck
            ).apply {
                attach(this@VPNModuleOpenVPNService)

                // The handler receives the connectivity and screen on/off broadcasts from the
                // filter above.
                registerReceiver(this, intentFilter)
                ServiceHelper.track(this)
            }
        } else {
            super.onSetManagement(management)
        }
    }

    /**
     * Only stores the values; nothing is displayed until onStartCommand.
     */
    override fun setNotification(id: Int, notification: Notification) {
        pendingNotification = notification
        notificationId = id
    }

    /**
     * UserRequest disconnects and DifferentNetwork reconnects; any other reason is ignored.
     */
    override fun onDisconnected(reason: DisconnectListener.DisconnectReason) {
        when (reason) {
            DisconnectListener.DisconnectReason.UserRequest -> serviceController.disconnect(false)
            DisconnectListener.DisconnectReason.DifferentNetwork -> serviceController.reconnect()
            else -> {}
        }
    }

    override fun onInterfaceConfigured(local: String, netmask: String, mtu: Int, mode: String) {
        // Example: with the override flag set and a mobile network, a requested MTU of 1500 is
        // passed on as 1280; otherwise the value is unchanged, and if networkHandler is not a
        // NetworkChangeHandler nothing is logged.
        var overriddenMtu = mtu

        (networkHandler as? NetworkChangeHandler)?.let { handler ->
            if (handler.getOverrideMobileMtu() && handler.getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
                overriddenMtu = 1280

                Logger.logInfo("Overriding mtu to %d", overriddenMtu)
            } else {
                Logger.logInfo("Using default MTU %d", overriddenMtu)
            }
        }

        super.onInterfaceConfigured(local, netmask, overriddenMtu, mode)
    }

    override fun showStatusNotification(
        msg: String?,
        tickerText: String?,
        channel: String,
        `when`: Long,
        status: ConnectionStatus?
    ) {
        // We manage our own notifications
    }

    override fun onReconnectRequired() {
        // The disconnect runs on the calling thread, and restartVpn then runs on a new thread, so
        // this callback does not wait for the restart.
        serviceController.disconnect(false)

        Thread(::restartVpn).start()
    }

    /**
     * Displays given [Notification] with the given ID
     */
    fun showNotification(id: Int, notification: Notification, service: Service) {
        notificationManager.showForegroundNotification(id, notification, service)
    }

    override fun asBinder(): IBinder {
        return binderStub
    }

    override fun onBind(intent: Intent): IBinder? {
        // Only binds with this action capture the parent's binder; the stub is returned for every
        // bind.
        if (intent.action == "de.blinkt.openvpn.START_SERVICE") {
            openVpnBinder = super.onBind(intent) as? IOpenVpnBinder
        }

        return binderStub
    }

    override fun onDestroy() {
        pendingNotification = null
        notificationId = 0
        openVpnBinder = null

        // Local state is cleared before the parent tears the service down.
        super.onDestroy()
    }

    override fun onRevoke() {
        // Other components are told about the revocation through a local broadcast before the
        // parent handles it.
        val notifyVpnRevoked = Intent("de.blinkt.openvpn.core.BROADCAST_VPN_WRAPPER")
        notifyVpnRevoked.putExtra("de.blinkt.openvpn.core.VPN_REVOKED", true)

        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyVpnRevoked)

        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stored notification is shown again on every start command until onDestroy clears it.
        pendingNotification?.let { showNotification(notificationId, it, this) }

        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        private const val REVOKE_TRANSACTION_CODE = 16777215
    }
}
