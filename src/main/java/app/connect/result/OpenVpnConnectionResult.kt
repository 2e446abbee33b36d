/*
 * Holds the same phases and failures as ConnectionResult, plus Pending and Waiting, with
 * OpenVpnServiceFailure in place of Ikev2ServiceFailure. The two sealed classes share no
 * supertype, so converting between them needs an explicit `when` that handles each case.
 */
package app.connect.result

import app.vpn.config.UserAccount

sealed class OpenVpnConnectionResult {
    object Cancelled : OpenVpnConnectionResult()
    object Connected : OpenVpnConnectionResult()
    data class ConnectionFailure(val throwable: Throwable? = null) : OpenVpnConnectionResult()
    object Connecting : OpenVpnConnectionResult()
    object Disconnected : OpenVpnConnectionResult()
    object Disconnecting : OpenVpnConnectionResult()
    object Pending : OpenVpnConnectionResult()
    object Waiting : OpenVpnConnectionResult()
    data class OpenVpnServiceFailure(val code: Int, val reason: String?) : OpenVpnConnectionResult()
    /**
     * The account property is named userAccount here but account in ConnectionResult, so any
     * mapping between them must rename it.
     */
    data class InactiveAccountFailure(val userAccount: UserAccount) : OpenVpnConnectionResult()
    object Idle : OpenVpnConnectionResult()
    object Reconnecting : OpenVpnConnectionResult()
    data class RefreshTokenFailure(val throwable: Throwable? = null) : OpenVpnConnectionResult()
    data class RefreshTokenServiceFailure(val code: Int, val reason: String?) : OpenVpnConnectionResult()
    object Started : OpenVpnConnectionResult()
    object Stopped : OpenVpnConnectionResult()
    object Timeout : OpenVpnConnectionResult()
    object Unknown : OpenVpnConnectionResult()
    object Authenticating : OpenVpnConnectionResult()
    object Paused : OpenVpnConnectionResult()
    /**
     * The throwable defaults to null, so a consumer cannot rely on a cause being present for this
     * failure.
     */
    data class VerifyAccountFailure(val throwable: Throwable? = null) : OpenVpnConnectionResult()
}
