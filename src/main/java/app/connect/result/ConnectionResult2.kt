/*
 * Closed set of connection outcomes: singleton objects mark states that carry no data, while data
 * classes carry a throwable, an account, or a service code with an optional reason, so an
 * exhaustive when can read them.
 */
package app.connect.result

import app.vpn.config.UserAccount

sealed class ConnectionResult2 {

    object Idle : ConnectionResult2()

    /**
     * The throwable defaults to null, so a failure can be reported without a cause.
     */
    data class ConnectionFailure(val throwable: Throwable?=null) : ConnectionResult2()

    object Connecting : ConnectionResult2()

    object Connected : ConnectionResult2()

    object Disconnecting : ConnectionResult2()

    /**
     * Carries the UserAccount involved, so a when-branch can read it.
     */
    data class InactiveAccountFailure(val userAccount: UserAccount) : ConnectionResult2()

    object Disconnected : ConnectionResult2()

    object Reconnecting : ConnectionResult2()

    object Authenticating : ConnectionResult2()

    object Handshaking : ConnectionResult2()

    object Waiting : ConnectionResult2()

    object Cancelled : ConnectionResult2()

    object Timeout : ConnectionResult2()

    data class RefreshTokenFailure(val throwable: Throwable?=null) : ConnectionResult2()

    /**
     * Pairs an integer code with a reason text that may be null.
     */
    data class RefreshTokenServiceFailure(val code: Int, val reason: String?) : ConnectionResult2()

    object Refreshing : ConnectionResult2()

    object Verifying : ConnectionResult2()

    object Verified : ConnectionResult2()

    object Unverified : ConnectionResult2()

    data class VerifyAccountFailure(val throwable: Throwable?=null) : ConnectionResult2()

    data class WireGuardServiceFailure(val code: Int, val reason: String?) : ConnectionResult2()
}
