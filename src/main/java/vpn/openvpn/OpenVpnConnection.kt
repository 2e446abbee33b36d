/*
 * Runs one OpenVPN tunnel for a single connection configuration. connect writes the credentials
 * and a generated config file, then binds to the VPN service; disconnect undoes these steps. The
 * config text is put together from a base section plus any extra attachment lines, bypass routes
 * below SDK 33, and an auth section chosen by the OpenVpnAuth variant. When the binding arrives,
 * onServiceConnected installs the profile built in init and starts the service with an intent that
 * carries it. VpnStatus callbacks are attached and detached through the isListening delegate, and
 * the state callback keeps currentState up to date.
 */
package vpn.openvpn

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import address.AddressRules
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import androidx.core.app.NotificationManagerCompat
import app.notification.NotificationConfigView
import app.util5.deleteFile
import app.util5.replaceProfile
import app.util5.writeTagged
import app.util5.writeTextFile
import app.vpn3.VpnConnection
import app.vpn3.VpnEventDispatcher
import auth.OpenVpnAuth
import openvpn.VPNLaunchHelper
import openvpn.VpnStatus
import openvpn.ConnectionStatus
import openvpn.IOpenVpnBinder
import openvpn.IOpenVpnService
import openvpn.LogItem
import openvpn.ProfileManager
import com.cyvano.vpn.module.openvpn.api.service.VPNModuleOpenVPNService
import config.ConfigLines
import events.VpnStatusEvent
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import loader.RawStringLoader
import logging.AppLogger
import network.VpnOptions
import parser.VpnStateParser
import profiles.VpnProfile
import resources.R
import vpn.ConfigBuilder
import vpn.ConnectionConfiguration
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

class OpenVpnConnection(
    private val context: Context,
    private val connectionConfiguration: ConnectionConfiguration,
    private val openVpnAuth: OpenVpnAuth,
    private val vpnStateManager: VpnEventDispatcher,
    private val networkStateProvider: VpnOptions,
    private val foregroundNotification: NotificationConfigView,
    private val revokedNotification: NotificationConfigView,
    private val additionalConfigurationAttachment: ConfigLines
) : VpnConnection, ServiceConnection {
    // State codes: 0 disconnected, 1 connecting, 3 no network
    @Volatile
    private var currentState: Int = 0

    /**
     * Set true once connect passes the network check and false on disconnect; onServiceConnected
     * installs the profile and starts the service only while it is true, so a binding that arrives
     * after disconnect does nothing.
     */
    @Volatile
    private var active: Boolean = false

    /**
     * Records that bindService was called; both disconnect and onServiceDisconnected check it and
     * clear it before calling unbindService, so only one of them unbinds per bind.
     */
    @Volatile
    private var bound: Boolean = false

    /**
     * Binder obtained in onServiceConnected; while it is non-null, disconnect stops the tunnel
     * through it and then clears it.
     */
    private var vpnService: IOpenVpnBinder? = null
    private val stateCallback = StateListener(vpnStateManager)
    /**
     * Path named in the auth-user-pass line; for UserPassword auth, connect writes the username
     * and the password here on two lines. It is deleted in init, in disconnect and when the parsed
     * state code is 0 or 3.
     */
    private val configFilePath = context.cacheDir.toString() + "/YmVlcg.conf"
    private val passwordFilePath = context.cacheDir.toString() + "/password.conf"
    /**
     * Unix socket path placed on the management line of the base config.
     */
    private val managementSocketPath = context.cacheDir.toString() + "/mgmtsocket"
    /**
     * Turns each OpenVPN log item into a status event; it is registered only while isListening is
     * true.
     */
    private val logHandler = VpnStatus.LogListener { logItem: LogItem -> this.postLogEntry(logItem) }
    private val profile: VpnProfile
    /**
     * The JvmName renames the generated setter, which would otherwise clash with the private
     * setListening(Boolean) method that has the same JVM signature.
     */
    @set:JvmName("updateListening")
    private var isListening: Boolean by ListeningObserver(false)

    /**
     * Listens on the local broadcast registered in connect. On the revoked extra it shows the
     * revoked notification and disconnects, but only while the state is 1 or 2; other states
     * ignore it.
     */
    private val revokeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("de.blinkt.openvpn.core.VPN_REVOKED")) {
                val state = currentState
                if (state == 1 || state == 2) {
                    AppLogger.warn("[VPN MODULE] - VPN permission revoked")

                    val notManager = NotificationManagerCompat.from(context)
                    notManager.notify(
                        revokedNotification.notificationId,
                        revokedNotification.notification
                    )

                    disconnect()
                }
            }
        }
    }

    /**
     * Copies the connection options into the VpnProfile that onServiceConnected installs and
     * buildServiceIntent sends.
     */
    init {
        val vpnProfile = VpnProfile(context.packageName)
        vpnProfile.setPrimaryOption(connectionConfiguration.shouldOverrideMtu)
        vpnProfile.setSecondaryOption(connectionConfiguration.shouldReconnectOnDifferentNetwork)
        vpnProfile.profileSetting = connectionConfiguration.isLocalLanEnabled
        // Split tunnelling is switched on only when at least one app is listed; an empty list
        // leaves the profile default.
        if (connectionConfiguration.splitTunnelApps.isNotEmpty()) {
            vpnProfile.splitTunnelEnabled = true
            vpnProfile.splitTunnelApps.addAll(connectionConfiguration.splitTunnelApps)
        }
        // On SDK 33 and above the domains go into the profile; below that, connect turns them into
        // routes in the config text.
        if (connectionConfiguration.domains.isNotEmpty() && Build.VERSION.SDK_INT >= 33) {
            vpnProfile.splitTunnelDomains.addAll(connectionConfiguration.domains)
        }
        profile = vpnProfile
        // Removes files left over from an earlier session before any new connect.
        passwordFilePath.deleteFile()
        configFilePath.deleteFile()
    }

    /**
     * Assigning true registers stateCallback for state and byte-count updates plus logHandler;
     * assigning false removes all three. afterChange runs on every assignment, even when the value
     * is unchanged, so each connect call repeats the add calls.
     */
    private inner class ListeningObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (newValue) {
                VpnStatus.addStateListener(stateCallback)
                VpnStatus.addByteCountListener(stateCallback)
                VpnStatus.addLogListener(logHandler)
            } else {
                VpnStatus.removeStateListener(stateCallback)
                VpnStatus.removeByteCountListener(stateCallback)
                VpnStatus.removeLogListener(logHandler)
            }
        }
    }

    /**
     * Passes each update to the base adapter first, then maps the raw state string to a numeric
     * code through VpnStateParser.
     */
    private inner class StateListener(vpnStateManager: VpnEventDispatcher) : VpnStateAdapter(vpnStateManager) {
        override fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus) {
            super.updateState(state, logmessage, localizedResId, level)

            currentState = VpnStateParser.parse(state).code

            // On code 0 (disconnected) or 3 (no network), the credential files are removed from
            // the cache directory.
            if (currentState == 0 || currentState == 3) {
                passwordFilePath.deleteFile()
                configFilePath.deleteFile()
            }
        }
    }

    /*
        Builds the authentication part of the OpenVPN configuration, either for username and
        password authentication or for certificate authentication
     */
    private fun buildOpenVpnConfig(): ConfigBuilder? {
        // Stays null only when the CA resource load throws an IOException; connect treats null as
        // failure and reports state 0.
        var configBuilder: ConfigBuilder?

        when (val authMethod = openVpnAuth) {
            is OpenVpnAuth.UserPassword -> {
                // The CA comes from a bundled raw resource. The credentials are not inlined; they
                // are referenced through the auth-user-pass file, which connect writes after this
                // method returns.
                try {
                    val caCert = RawStringLoader(
                        context,
                        R.raw.vpn_api_ca_app
                    ).load()

                    configBuilder = ConfigBuilder()
                    configBuilder.writeTagged("ca", caCert)
                    configBuilder.addLine("auth-user-pass $configFilePath")
                    configBuilder.addLine("management-query-passwords")
                    configBuilder.addLine("tls-cipher TLS-DHE-RSA-WITH-AES-256-CBC-SHA:" +
                            "DHC-DSS-AES256-SHA:TLS-RSA-WITH-AES-256-CBC-SHA")
                } catch (ex: IOException) {
                    configBuilder = null
                    AppLogger.error(ex, "[VPN MODULE] - Failed to load certificate from disk.")
                }
            }
            is OpenVpnAuth.Certificate -> {
                // Inlines ca, cert and key as tagged blocks and adds a default route through the
                // VPN gateway. Each extra cert becomes its own extra-certs block.
                configBuilder = ConfigBuilder()
                configBuilder.writeTagged("ca", authMethod.ca)
                configBuilder.writeTagged("cert", authMethod.cert)
                configBuilder.writeTagged("key", authMethod.key)
                configBuilder.addLine("crl-verify  ${authMethod.crlVerify}")
                configBuilder.addLine("route 0.0.0.0 0.0.0.0 vpn_gateway")
                authMethod.extraCerts.forEach {
                    configBuilder.addLine("<extra-certs>\n$it\n</extra-certs>\n")
                }
            }
        }

        return configBuilder
    }

    /*
        Builds the base configuration needed for OpenVPN to run
     */
    private fun buildBaseConfig(): ConfigLines {
        // Protocol name, host, port and cipher come from the connection configuration. The
        // management lines make OpenVPN connect as a client to the unix socket and hold until
        // released. The extra attachment lines are appended after all base options.
        val configBuilder = ConfigBuilder()

        configBuilder.addLine("client")
        configBuilder.addLine("dev tun")
        configBuilder.addLine("proto ${connectionConfiguration.protocol.name}")
        configBuilder.addLine("remote ${connectionConfiguration.host} ${connectionConfiguration.port}")
        configBuilder.addLine("resolv-retry infinite")
        configBuilder.addLine("nobind")
        configBuilder.addLine("persist-key")
        configBuilder.addLine("persist-tun")
        configBuilder.addLine("persist-remote-ip")
        configBuilder.addLine("remote-cert-tls server")
        configBuilder.addLine("comp-lzo")
        configBuilder.addLine("verb 3")
        configBuilder.addLine("auth SHA256")
        configBuilder.addLine("cipher ${connectionConfiguration.encryption}")
        configBuilder.addLine("management $managementSocketPath unix")
        configBuilder.addLine("management-client")
        configBuilder.addLine("management-hold")
        configBuilder.addLine("management-query-proxy")
        configBuilder.copyFrom(additionalConfigurationAttachment)
        return configBuilder
    }

    /*
        Builds routes that send the configured domains through the normal network gateway
        instead of the tunnel.
     */
    private fun buildRouteConfig(): ConfigLines {
        val configBuilder = ConfigBuilder()
        connectionConfiguration.domains.forEach {
            when {
                AddressRules.isIpAddress(it) -> {
                    // getByName on a literal address only parses it, and the result type decides
                    // which route form is used.
                    when (InetAddress.getByName(it)) {
                        is Inet4Address -> {
                            configBuilder.lines.add("route %s 255.255.255.255 net_gateway".format(it))
                        }
                        is Inet6Address -> {
                            configBuilder.lines.add("route-ipv6 %s net_gateway".format(it))
                        }
                    }
                }
                AddressRules.isHostname(it) -> configBuilder.lines.add("route %s 255.255.255.255 net_gateway".format(it))
            }
        }

        return configBuilder
    }

    /*
        The OpenVPN service intent used to start the OpenVPN service
     */
    private fun buildServiceIntent() : Intent {
        // Each extra key is prefixed with the package name, so a package "x.y" gives the key
        // "x.y.profileUUID". The intent carries the profile, its UUID and version, the argv from
        // VPNLaunchHelper and the native library directory.
        val pkg = context.packageName
        return Intent(context, VPNModuleOpenVPNService::class.java).apply {
            putExtra("$pkg.profileUUID", profile.uuid.toString())
            putExtra("$pkg.profileVersion", profile.version)
            putExtra("$pkg.ARGV", VPNLaunchHelper.buildOpenvpnArgv(context))
            putExtra("$pkg.nativelib", context.applicationInfo.nativeLibraryDir)
            putExtra("$pkg.profile", profile)
        }
    }

    private fun setListening(value: Boolean) {
        isListening = value
    }

    /**
     * getString resolves the item's localized text before it is dispatched as a status event.
     */
    private fun postLogEntry(logItem: LogItem) {
        val localizedText = logItem.getString(context)
        vpnStateManager.notifyStateChanged(VpnStatusEvent(message = localizedText))
    }

    /**
     * The steps run in this order: listen, check the network, build auth, write credentials, write
     * the config, bind, and register the revoke receiver. The early returns leave the listeners
     * registered until disconnect.
     */
    override fun connect() {
        setListening(true)
        AppLogger.info("[VPN MODULE] - OpenVPN connect")
        AppLogger.debug("THREAD_NAME connect thread " + Thread.currentThread().name)

        // 2 means that no network is available
        if (networkStateProvider.networkState == 2) {
            AppLogger.info("[VPN MODULE] - Network not available")
            vpnStateManager.notifyStatsChanged(3, R.string.vpn_state_no_network)
            currentState = 3
            return
        }

        active = true

        AppLogger.info("[VPN MODULE] - Loading auth info")
        vpnStateManager.notifyStatsChanged(1, R.string.vpn_state_loading_auth)
        currentState = 1
        val authAttachment = buildOpenVpnConfig()

        if (authAttachment == null) {
            AppLogger.info("[VPN MODULE] - Could not obtain authAttachment")
            vpnStateManager.notifyStatsChanged(0, R.string.vpn_state_disconnected)
            currentState = 0
            return
        }

        currentState = 1
        try {
            AppLogger.info("[VPN MODULE] - Writing password file")
            if (openVpnAuth is OpenVpnAuth.UserPassword) {
                "${openVpnAuth.username}\n${openVpnAuth.password}".writeTextFile(configFilePath)
            }
            AppLogger.info("[VPN MODULE] - Loading configuration")
            vpnStateManager.notifyStatsChanged(1, R.string.vpn_state_loading_config)
            currentState = 1

            // Route lines are added only where the profile does not carry the domain list.
            val publicConfigText = if (Build.VERSION.SDK_INT >= 33) {
                buildBaseConfig().toText()
            } else {
                buildBaseConfig().toText() + buildRouteConfig().toText()
            }
            // The auth section goes last, after the base options and routes.
            val configText = publicConfigText + authAttachment.toText()

            // The auth part carries key material and is left out of the log
            AppLogger.debug("Configuration: $publicConfigText")

            // The full text, auth material included, is written to the path VPNLaunchHelper
            // supplies.
            configText.writeTextFile(VPNLaunchHelper.getConfigFilePath(context))

            vpnStateManager.notifyStatsChanged(1, R.string.vpn_state_starting)

            AppLogger.info("[VPN MODULE] - Starting VPN Service")
            val intent = Intent(context, VPNModuleOpenVPNService::class.java)
            intent.action = "de.blinkt.openvpn.START_SERVICE"
            // Binding is asynchronous; the start continues in onServiceConnected. bound is set
            // whatever bindService returns.
            context.bindService(intent, this, Context.BIND_AUTO_CREATE)
            bound = true

            AppLogger.info("[VPN MODULE] - Registering broadcast")
            // The receiver is registered only after binding succeeds without an exception;
            // disconnect unregisters it.
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(revokeReceiver, IntentFilter("de.blinkt.openvpn.core.BROADCAST_VPN_WRAPPER"))

            AppLogger.info("[VPN MODULE] - Broadcast registered")
        } catch (ex: IOException) {
            AppLogger.error(ex, "[VPN MODULE] - Failed to write config file.")
            vpnStateManager.notifyStatsChanged(0, R.string.vpn_state_disconnected)
            currentState = 0
            return
        }
    }

    /**
     * Runs every teardown step whatever point connect reached, and always ends by reporting state
     * 0.
     */
    override fun disconnect() {
        AppLogger.info("[VPN MODULE] - OpenVPN disconnect")
        setListening(false)
        active = false
        configFilePath.deleteFile()
        passwordFilePath.deleteFile()
        // vpnService is set only once a binding has succeeded, so the stop call and
        // ProfileManager.setConntectedVpnProfileDisconnected run only
        // after a real connection.
        vpnService?.let {
            try {
                // The stop request goes through the binder saved in onServiceConnected; a
                // RemoteException is logged and teardown continues.
                it.stopVPN(false)
            } catch (e: RemoteException) {
                AppLogger.error(e, "[VPN MODULE] - Problem while disconnecting")
                VpnStatus.logException(e)
            }
            ProfileManager.setConntectedVpnProfileDisconnected(context)
            vpnService = null
        }
        if (bound) {
            bound = false
            context.unbindService(this)
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(revokeReceiver)
        vpnStateManager.notifyStatsChanged(0, R.string.vpn_state_disconnected)
        currentState = 0
    }

    /**
     * Returns the last code set by connect, disconnect, onServiceConnected or the state callback.
     */
    override fun getCurrentState(): Int = currentState

    /**
     * Does nothing unless connect is still active. Otherwise it replaces and marks the temporary
     * profile, keeps the binder for disconnect, hands the foreground notification to the service
     * and starts it. A RemoteException is logged and reported as state 0.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        AppLogger.info("[VPN MODULE] - On service connected")
        if (active) {
            AppLogger.info("[VPN MODULE] - Replacing profile")
            val profileManager = ProfileManager.getInstance(context)
            profileManager.replaceProfile(context, profile, profile)
            AppLogger.info("[VPN MODULE] - Changing profile state")
            ProfileManager.setTemporaryProfile(context, profile)
            AppLogger.info("[VPN MODULE] - Setting notification to VPN service")
            val proxy = IOpenVpnService.Stub.asInterface(service)
            try {
                vpnService = proxy.getOpenVpnBinder()
                proxy.setNotification(
                    foregroundNotification.notificationId,
                    foregroundNotification.notification
                )
            } catch (ex: RemoteException) {
                AppLogger.error(ex, "[VPN MODULE] - Problem while setting the notification")
                vpnStateManager.notifyStatsChanged(0, R.string.vpn_state_disconnected)
                currentState = 0
            }
            AppLogger.info("[VPN MODULE] - Running vpn service")
            // From API 26, startForegroundService is used, which expects the service to call
            // startForeground soon after; the notification it needs was passed through
            // setNotification above.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(buildServiceIntent())
            } else {
                context.startService(buildServiceIntent())
            }
        }
    }

    /**
     * Unbinds only if still bound; vpnService is not cleared here, so a later disconnect still
     * tries to stop through it.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        AppLogger.info("IOpenVPNServiceInternal binding disconnected")
        if (bound) {
            bound = false
            context.unbindService(this)
        }
    }
}
