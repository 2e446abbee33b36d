package auth

/**
 * How an OpenVPN connection authenticates: with the account's VPN username and password (the server's CA is the
 * app's raw resource), or with a client certificate and key.
 */
sealed class OpenVpnAuth {
    data class UserPassword(val username: String, val password: String) : OpenVpnAuth()

    data class Certificate(
        val ca: String,
        val cert: String,
        val key: String,
        val crlVerify: String,
        val extraCerts: List<String> = listOf()
    ) : OpenVpnAuth()
}
