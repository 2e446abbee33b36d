package app.vpn.config

/**
 * User credentials.
 *
 * @property username VPN credentials username.
 * @property password VPN credentials password.
 */
data class UserCredentials(
    val username: String,
    val password: String
)
