/*
 * Lists the states and results a multihop connection can report, as a sealed hierarchy so that a
 * when over it can be exhaustive. Singleton objects mark plain states, while the data classes
 * carry failure detail: an account, an optional cause, or a code with an optional reason.
 */
package app.connect.result

import app.vpn.config.UserAccount

sealed class MultihopConnectOutcome {
    object Unknown : MultihopConnectOutcome()
    object Idle : MultihopConnectOutcome()
    object Connecting : MultihopConnectOutcome()
    object Connected : MultihopConnectOutcome()
    object Disconnected : MultihopConnectOutcome()
    object Disconnecting : MultihopConnectOutcome()
    object Reconnecting : MultihopConnectOutcome()
    object Paused : MultihopConnectOutcome()
    object Suspended : MultihopConnectOutcome()
    object Stopped : MultihopConnectOutcome()
    object Starting : MultihopConnectOutcome()
    object Stopping : MultihopConnectOutcome()
    object Retrying : MultihopConnectOutcome()
    object Succeeded : MultihopConnectOutcome()
    object Pending : MultihopConnectOutcome()
    object Cancelled : MultihopConnectOutcome()
    object Expired : MultihopConnectOutcome()
    object Revoked : MultihopConnectOutcome()
    data class InactiveAccountFailure(val userAccount: UserAccount) : MultihopConnectOutcome()
    data class ConnectionFailure(val throwable: Throwable? = null) : MultihopConnectOutcome()
    data class VerifyAccountFailure(val throwable: Throwable? = null) : MultihopConnectOutcome()
    /**
     * Pairs a numeric code with a nullable reason, and as a data class two failures with equal
     * code and reason compare equal.
     */
    data class WireGuardServiceFailure(
        val code: Int,
        val reason: String?
    ) : MultihopConnectOutcome()

    data class RefreshTokenServiceFailure(
        val code: Int,
        val reason: String?
    ) : MultihopConnectOutcome()

    /**
     * Unlike RefreshTokenServiceFailure, holds an optional throwable instead of a code, defaulting
     * to null.
     */
    data class RefreshTokenFailure(val throwable: Throwable? = null) : MultihopConnectOutcome()
}
