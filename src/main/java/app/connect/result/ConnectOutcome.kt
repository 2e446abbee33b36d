/*
 * Defines the closed set of results one connection attempt can report: four fixed states, or
 * failures carrying the inactive account or an optional cause.
 */
package app.connect.result

import app.vpn.config.UserAccount

sealed class ConnectOutcome {
    object Idle : ConnectOutcome()
    object Connected : ConnectOutcome()
    object Disconnected : ConnectOutcome()
    object Cancelled : ConnectOutcome()
    data class InactiveAccountFailure(val userAccount: UserAccount) : ConnectOutcome()
    data class ConnectionFailure(val throwable: Throwable? = null) : ConnectOutcome()
    data class VerifyAccountFailure(val throwable: Throwable? = null) : ConnectOutcome()
}
