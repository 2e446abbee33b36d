/*
 * Outcome of a VPN setup: pending, failed, or success carrying the active session, credentials and
 * a list of DNS strings.
 */
package domain.location

import app.vpn.config.AuthState.ActiveSession
import app.vpn.config.UserCredentials

sealed class SetupResult {
    object PendingResult : SetupResult()

    data class SetupSuccess(
        val userSession: ActiveSession,
        val vpnCredentials: UserCredentials,
        val dnsList: List<String>,
    ) : SetupResult()

    object FailedResult : SetupResult()
}
