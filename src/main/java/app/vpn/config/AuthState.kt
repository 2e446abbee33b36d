package app.vpn.config

/**
 * Authentication state of the user.
 */
sealed class AuthState {
    /**
     * Active authentication session state.
     *
     * @property accessToken Bearer token for API access.
     * @property refreshToken Token used to refresh the access token.
     * @property userAccount User account profile and subscription state.
     * @property vpnCredentials VPN username/password credentials if available.
     * @property engagementId Engagement identifier if available.
     */
    data class ActiveSession(
        val accessToken: String,
        val refreshToken: String,
        val tokenCreatedDate: Long,
        val expires: Long,
        val userAccount: UserAccount,
        val vpnCredentials: UserCredentials?,
        val engagementId: String?,
        val tokeAuthMode:Boolean = false,
    ): AuthState()
}
