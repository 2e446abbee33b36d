/*
 * Turns a StrongSwanVpnProfile into a strongSwan connection. createVpnConnection builds
 * StrongSwanOptions from the profile and passes them to the connection constructor together with
 * the two notification configurations and the caller's dispatcher and options. Each call builds a
 * new connection with its own options object.
 */
package com.cyvano.vpn.module.strongswan.api.configuration

import android.content.Context
import com.cyvano.vpn.module.strongswan.api.model.StrongSwanVpnProfile
import com.cyvano.vpn.module.strongswan.api.model.StrongSwanVpnType
import network.VpnOptions
import obtatec.VpnConnectionFactory
import ipsec.IkeAuthType
import ipsec.StrongSwanOptions
import app.notification.NotificationConfigView
import app.vpn3.VpnEventDispatcher
import vpn.strongswan.StrongSwanConnection as StrongSwanVpnConnection

internal data class StrongSwanConfiguration(
    private val vpnProfile: StrongSwanVpnProfile,
    private val notificationConfiguration: NotificationConfigView,
    private val revokedNotification: NotificationConfigView,
) : VpnConnectionFactory<StrongSwanVpnConnection> {

    override fun createVpnConnection(
        context: Context,
        vpnStateManager: VpnEventDispatcher,
        networkStateProvider: VpnOptions
    ): StrongSwanVpnConnection {

        return StrongSwanVpnConnection(
            context,
            vpnStateManager,
            networkStateProvider,
            notificationConfiguration,
            revokedNotification,
            StrongSwanOptions().apply {
                // The IKE version is fixed at 2 whatever the profile says, and each vpnType mapped
                // below is an IKEv2 variant.
                ikeVersion = 2

                dnsServers = vpnProfile.dns

                // The host name serves as both the server address and the gateway.
                serverAddress = vpnProfile.hostName
                gateway = vpnProfile.hostName

                username = vpnProfile.username
                password = vpnProfile.password

                caCertificateAlias = vpnProfile.certificateAlias
                userCertificateAlias = vpnProfile.userCertificateAlias

                remoteId = vpnProfile.remoteId
                localId = vpnProfile.localId

                mtu = vpnProfile.mtu

                port = vpnProfile.port

                // App selection for split tunneling is always in exclude mode.
                splitTunnelingAppSelectionMode = StrongSwanOptions.AppSelectionMode.SELECTED_APPS_EXCLUDE

                // The when is exhaustive, so a new StrongSwanVpnType constant fails to compile
                // until it is mapped here.
                vpnType = vpnProfile.vpnType.let { profileVpnType ->
                    when (profileVpnType) {
                        StrongSwanVpnType.IKEV2_EAP -> IkeAuthType.IKEV2_EAP
                        StrongSwanVpnType.IKEV2_CERT -> IkeAuthType.IKEV2_CERT
                        StrongSwanVpnType.IKEV2_CERT_EAP -> IkeAuthType.IKEV2_CERT_EAP
                        StrongSwanVpnType.IKEV2_EAP_TLS -> IkeAuthType.IKEV2_EAP_TLS
                        StrongSwanVpnType.IKEV2_BYOD_EAP -> IkeAuthType.IKEV2_BYOD_EAP
                    }
                }

                // Routes are always copied, while split tunneling and domains below are set only
                // when non-null, which leaves the option defaults otherwise.
                vpnProfile.routes.let {
                    routes = it
                }

                vpnProfile.splitTunneling?.let {
                    splitTunneling = it
                }

                vpnProfile.domains?.let {
                    domains = it
                }
            }
        )
    }
}
