/*
 * Describes the WireGuard service host, its mirrors, and its bearer and credential authentication
 * endpoints.
 */
package app.config

data class WireGuardApi(
    override val host: String,
    override val mirrors: List<String>,
    val bearerAuthEndpoint: String,
    val credentialsAuthEndpoint: String,
    val credentialsAuthToken: String
) : HostApi(host, mirrors)
