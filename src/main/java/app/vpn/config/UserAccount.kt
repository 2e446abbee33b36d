package app.vpn.config

/**
 * User account information.
 * Represents core profile and subscription metadata for the authenticated user.
 *
 * @property type User type code.
 * @property name Account display name.
 * @property capReached Returns whether account cap was reached
 * @property isActive True when account is currently active.
 * @property email User email.
 * @property subscriptionExpiresEpoch Epoch time when subscription expires.
 */
data class UserAccount(
    val type: Int,
    val name: String,
    val capReached: Boolean,
    val isActive: Boolean,
    val email: String,
    val subscriptionExpiresEpoch: Long,
)
