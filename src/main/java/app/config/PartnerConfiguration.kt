package app.config

/**
 * The partner account of the app on the VPN API: its partner id and API key, the email domain of
 * the accounts made for the app's users, and the IKEv2 host name when the partner has its own.
 */
data class PartnerConfiguration(
    val partnerId: String,
    val apiKey: String,
    val emailDomain: String,
    val vpnHost: String?
) {
    /** The OAuth client id: the partner id. */
    val clientId: String get() = partnerId

    /** The OAuth client secret: the API key. */
    val clientSecret: String get() = apiKey
}
