package app.config

/**
 * What a VPN account login is made with: a username and password, or a token pair.
 */
sealed class Credentials {
    data class WithCredentials(val username: String, val password: String) : Credentials()

    data class WithToken(val accessToken: String, val refreshToken: String) : Credentials()
}
