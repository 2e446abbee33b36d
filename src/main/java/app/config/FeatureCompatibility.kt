package app.config

/**
 * Switches for partners whose API lacks some of the calls or needs older behaviour; the defaults
 * are the current API.
 */
data class FeatureCompatibility(
    val disableApiConfiguration: Boolean = false,
    val disableCreateAccount: Boolean = false,
    val disableLogoutEndpoint: Boolean = false,
    val enableOpenVpnOldEncryption: Boolean = false,
    val overrideOpenVpnPorts: List<Int>? = null,
    val overrideOpenVpnScrambleWord: String? = null,
    val serversApiVersion: ApiVersion = ApiVersion.Latest,
    val ipGeoOption: IpGeoOption? = null
) {
    /** The legacy IP geolocation request, when it is enabled. */
    val enableLegacyIpGeoRequest: IpGeoOption? get() = ipGeoOption
}
