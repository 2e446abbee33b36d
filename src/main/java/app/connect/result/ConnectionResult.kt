/*
 * Connection phases and failures form a sealed hierarchy, so a `when` over ConnectionResult can
 * cover every case without an else branch. Phases without data are singleton objects compared by
 * identity. Failures are data classes that carry a Throwable, a code with a reason, or the
 * inactive UserAccount.
 */
package app.connect.result

import app.vpn.config.UserAccount

sealed class ConnectionResult {
    object Cancelled : ConnectionResult()
    object Connected : ConnectionResult()
    data class ConnectionFailure(val throwable: Throwable? = null) : ConnectionResult()
    object Connecting : ConnectionResult()
    object Disconnected : ConnectionResult()
    object Disconnecting : ConnectionResult()
    /**
     * Equality compares both code and reason, so the same code with different reasons gives
     * unequal values; reason may be null.
     */
    data class Ikev2ServiceFailure(
        val code: Int,
        val reason: String?
    ) : ConnectionResult()

    data class InactiveAccountFailure(val account: UserAccount) : ConnectionResult()
    object Idle : ConnectionResult()
    object Reconnecting : ConnectionResult()
    data class RefreshTokenFailure(val throwable: Throwable? = null) : ConnectionResult()
    data class RefreshTokenServiceFailure(
        val code: Int,
        val reason: String?
    ) : ConnectionResult()
    object Started : ConnectionResult()
    object Stopped : ConnectionResult()
    object Timeout : ConnectionResult()
    object Unknown : ConnectionResult()
    object Paused : ConnectionResult()
    object Authenticating : ConnectionResult()
    data class VerifyAccountFailure(val throwable: Throwable? = null) : ConnectionResult()
}
