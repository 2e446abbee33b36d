/*
 * Declares the account calls and the exceptions they report. The calls log in, check and refresh a
 * session, push configuration and metadata under an access token, and read account info.
 */
package vpn.api

import kotlinx.coroutines.flow.Flow
import kotlin.Unit
import app.vpn.config.AccountMetadata
import app.vpn.config.ApiConfiguration
import app.vpn.config.ApiException
import app.vpn.config.AuthState
import app.vpn.config.DeviceUniqueId
import app.vpn.config.UserAccount
import app.vpn.config.UserCredentials

/**
 * Every call returns a Flow, so failures travel inside it as one of the exceptions
 * declared here.
 */
interface AccountService {
    class NoInternetException : RuntimeException()
    class AccountApiError() : ApiException()
    class AccountFetchException : RuntimeException()
    class AccountValidationException : RuntimeException()
    class AccountUpdateException : RuntimeException()
    class AccountInfoError() : RuntimeException()
    class DeviceApiError() : ApiException()
    class SessionException : RuntimeException()
    /** A 401 with code 1001: the bearer token is not valid (a token refresh may fix it). */
    class UnauthorizedException : ApiException()

    /**
     * Turns credentials plus a device id into an active session; validateSession and
     * refreshSession return the same session type.
     */
    fun loginWithCredentials(
        userCredentials: UserCredentials,
        deviceUniqueId: DeviceUniqueId,
    ): Flow<AuthState.ActiveSession>

    /**
     * The configuration may be null; the Flow only signals completion by carrying Unit.
     */
    fun applyApiConfiguration(
        accessToken: String,
        apiConfiguration: ApiConfiguration?
    ): Flow<Unit>

    fun validateSession(
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration,
    ): Flow<AuthState.ActiveSession>

    /**
     * Takes both tokens as plain strings rather than an ActiveSession, and yields a new
     * ActiveSession.
     */
    fun refreshSession(
        accessToken: String,
        refreshToken: String
    ): Flow<AuthState.ActiveSession>

    fun applyAccountMetadata(
        accessToken: String,
        accountMetadata: AccountMetadata,
    ): Flow<Unit>

    fun getAccountInfo(
        accessToken: String,
    ): Flow<UserAccount>

    /**
     * Unlike NoInternetException, this carries a fixed message.
     */
    class NoInternetConnectionException : RuntimeException("Not connected to internet or host is not reachable")
    /**
     * Exposes the numeric code and an optional reason, which defaults to null.
     */
    class ErrorResponse2(val code: Int, val reason: String? = null) : RuntimeException()
}
