package app.config

/**
 * Configuration of the VPN SDK. Client settings and API endpoints fall back to [SdkDefaults].
 */
data class SdkConfiguration(
    val partnerConfiguration: PartnerConfiguration,
    val vpnNotificationProvider: NotificationProvider,
    val revokedVpnNotificationProvider: NotificationProvider,
    val clientConfiguration: ClientConfiguration = SdkDefaults.defaultClientConfiguration,
    val vpnApi: VpnApi = SdkDefaults.defaultVpnApi,
    val wireGuardApi: WireGuardApi = SdkDefaults.defaultWireGuardApi,
    val createAccountApi: CreateAccountApi = SdkDefaults.defaultCreateAccountApi,
    val vpnSdkLogTag: String = "[VPN-SDK]",
    val featureCompatibility: FeatureCompatibility? = null
)
