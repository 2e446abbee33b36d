/*
 * Describes the main VPN service. Its host and mirrors pass to HostApi, and it holds the endpoint
 * paths and the account type table, which accountTypeMapper returns unchanged.
 */
package app.config

data class VpnApi(
    override val host: String,
    override val mirrors: List<String>,
    val logInEndpoint: String,
    val logOutEndpoint: String,
    val refreshTokenEndpoint: String,
    val protocolsEndpoint: String,
    val serversEndpoint: String,
    val configurationEndpoint: String,
    val ikev2CredentialsEndpoint: String,
    val accountEndpoint: String,
    val multihopEndpoint: String,
    val ipGeoApi: String,
    val accountTypes: AccountTypes
) : HostApi(host, mirrors) {
    /** How stored account states map to the API's account type codes. */
    fun accountTypeMapper(): AccountTypes = accountTypes
}
