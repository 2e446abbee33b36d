package app.vpn.model

/**
 * The VPN tokens the app's cloud hands out when VPN is enabled for the account.
 */
class Credentials(private val accessToken: String, private val refreshToken: String) {
    fun accessToken(): String = accessToken

    fun refreshToken(): String = refreshToken

    override fun toString(): String = "Credentials(accessToken=***, refreshToken=***)"
}
