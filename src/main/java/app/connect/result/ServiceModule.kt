package app.connect.result

import app.vpn.config.UserAccount

/**
 * What a single-hop WireGuard connection reports (ConnectWithWireGuardInteractor); VpnConnectionImpl
 * reads it as its WireGuardConnectOutcome.
 */
sealed class ServiceModule {
    object Pending : ServiceModule()
    object ServerNotFound : ServiceModule()
    data class Error(val throwable: Throwable? = null) : ServiceModule()
    object RefreshSuccess : ServiceModule()
    object RefreshNotNeeded : ServiceModule()
    object RefreshPending : ServiceModule()
    object RefreshCancelled : ServiceModule()
    object RefreshExpired : ServiceModule()
    data class RefreshServiceFailure(val code: Int, val reason: String?) : ServiceModule()
    data class RefreshUnableFailure(val throwable: Throwable? = null) : ServiceModule()
    object Unavailable : ServiceModule()
    object UuidFailed : ServiceModule()
    data class ApiError(val code: Int, val reason: String?) : ServiceModule()
    object AccountExpired : ServiceModule()
    object AccountNotValidated : ServiceModule()
    object Timeout : ServiceModule()
    object NotReady : ServiceModule()
    object AccountVerified : ServiceModule()
    data class VerificationError(val throwable: Throwable? = null) : ServiceModule()
    data class AccountNotVerified(val userAccount: UserAccount) : ServiceModule()
    object Connected : ServiceModule()
}
