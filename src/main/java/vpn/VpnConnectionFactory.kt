/*
 * Builds OpenVpnConnection instances for the connection framework. It combines the profile, auth
 * and two notification views given at construction with the context, event dispatcher and network
 * options supplied on each call. When no config lines attachment is given, a single
 * AppLockSettings is created with the factory.
 */
package vpn

import android.content.Context
import app.notification.NotificationConfigView
import app.vpn3.VpnEventDispatcher
import config.ConfigLines
import network.VpnOptions
import auth.OpenVpnAuth
import vpn.openvpn.OpenVpnConnection

class VpnConnectionFactory(
    private val profile: ConnectionConfiguration,
    private val openVpnAuth: OpenVpnAuth,
    private val foregroundNotification: NotificationConfigView,
    private val revokedNotification: NotificationConfigView,
    private val configurationAttachment: ConfigLines = AppLockSettings()
)
    : connection.VpnConnectionFactory<OpenVpnConnection> {

        /**
         * A [VpnConnectionFactory] implementation for creating [OpenVpnConnection]s.
         */

        override fun createVpnConnection(
            context: Context,
            vpnStateManager: VpnEventDispatcher,
            networkStateProvider: VpnOptions
        ): OpenVpnConnection {
            // Each call creates a new connection, and every connection from one factory receives
            // the same profile, auth, notification and attachment objects.
            return OpenVpnConnection(
                context = context,
                connectionConfiguration = profile,
                openVpnAuth = openVpnAuth,
                vpnStateManager = vpnStateManager,
                networkStateProvider = networkStateProvider,
                foregroundNotification = foregroundNotification,
                revokedNotification =  revokedNotification,
                additionalConfigurationAttachment = configurationAttachment)
        }
    }
