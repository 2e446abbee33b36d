/*
 * Turns an access and refresh token pair into an active session and reports the outcome as a
 * stream of RefreshResult values. refreshToken first rejects blank tokens, then asks the account
 * service to refresh the session. On success, finishLogin saves the session and then observes an
 * external configuration update. If the refresh fails with AccountApiError, validateTokens
 * rebuilds a minimal session from the same tokens and validates it instead. Each catch turns an
 * upstream exception into a RefreshResult emission instead of rethrowing it.
 */
package app.login

import app.account.UpdateResult
import app.account.UpdateResultSource
import logging.AppLogger
import app.repository.ActiveUserSessionRepository
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import app.vpn.config.UserAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import vpn.api.AccountService
import vpn.api.AccountService.AccountApiError
import vpn.api.AccountService.AccountInfoError
import vpn.api.AccountService.AccountUpdateException
import vpn.api.AccountService.AccountValidationException
import vpn.api.AccountService.ErrorResponse2 as ApiErrorResponse
import vpn.api.AccountService.DeviceApiError
import vpn.api.AccountService.NoInternetConnectionException
import vpn.api.AccountService.NoInternetException
import vpn.api.AccountService.SessionException

/**
 * Login with the provided access token and refresh token.
 */
class LoginWithTokenInteractor(
    private val userSessionRepository: ActiveUserSessionRepository,
    private val accountGateway: AccountService,
    private val updateExternalConfigurationDomainInteractor: UpdateResultSource,
) : LoginWithRefreshTokenInteractor {

    /**
     * Each value emitted by save starts a new configuration observation and cancels the previous
     * one, because flatMapLatest keeps only the latest inner flow. Every configuration update
     * emitted maps to Succeeded.
     */
    private fun finishLogin(userSession: AuthState.ActiveSession): Flow<RefreshResult> = userSessionRepository
        .save(userSession)
        .flatMapLatest {
            updateExternalConfigurationDomainInteractor
                .observe()
                .map<UpdateResult, RefreshResult> { RefreshResult.Succeeded }
                .catch {
                    // A configuration failure is only logged, because the session has already been
                    // saved by this point.
                    AppLogger.error("Unable to fetch configuration.")
                    // Login still counts as successful, and the flow completes after this single
                    // emission.
                    emit(RefreshResult.Succeeded)
                }
        }

    private fun validateTokens(
        accessToken: String,
        refreshToken: String,
    ): Flow<RefreshResult> {
        // Only the two tokens carry real data here: timestamps are zero, account fields are empty
        // or false, and tokeAuthMode is set to true.
        val session = AuthState.ActiveSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenCreatedDate = 0L,
            expires = 0L,
            userAccount = UserAccount(
                type = 0,
                name = "",
                capReached = false,
                isActive = false,
                email = "",
                subscriptionExpiresEpoch = 0L
            ),
            vpnCredentials = null,
            engagementId = null,
            tokeAuthMode = true
        )

        // The when picks the first matching branch, so a throwable matching several types gets the
        // earliest mapping. Any type not listed is wrapped in UnableToRefreshTokenFailure.
        return accountGateway
            .validateSession(userSession = session, apiConfiguration = ApiConfiguration())
            .flatMapLatest(::finishLogin)
            .catch { r ->
                emit(
                    when (r) {
                        is NoInternetConnectionException -> RefreshResult.TimedOut
                        is AccountInfoError -> RefreshResult.Started
                        is DeviceApiError -> RefreshResult.Pending
                        is AccountUpdateException -> RefreshResult.Retried
                        is SessionException -> RefreshResult.Expired
                        is NoInternetException -> RefreshResult.Refreshing
                        else -> RefreshResult.UnableToRefreshTokenFailure(r)
                    },
                )
            }
    }

    override fun refreshToken(accessToken: String, refreshToken: String): Flow<RefreshResult> {
        // The blank checks run before any service call. The access token is checked first, so if
        // both tokens are blank the result is Unchanged.
        if (accessToken.isBlank()) {
            return flowOf(RefreshResult.Unchanged)
        }

        if (refreshToken.isBlank()) {
            return flowOf(RefreshResult.Cancelled)
        }

        // For AccountApiError, validateTokens is collected only up to its first value inside this
        // catch. Because validateTokens catches its own errors, that value may itself be a failure
        // result. If it emits nothing, UnableToLoginFailure wraps the original error. For
        // ApiErrorResponse, its code and reason are copied into LoginServiceFailure.
        return accountGateway
            .refreshSession(
                accessToken = accessToken,
                refreshToken = refreshToken
            )
            .flatMapLatest(::finishLogin)
            .catch { r ->
                emit(
                    when (r) {
                        is AccountApiError -> validateTokens(
                            accessToken = accessToken,
                            refreshToken = refreshToken,
                        ).firstOrNull()
                            ?: RefreshResult.UnableToLoginFailure(r)

                        is DeviceApiError -> RefreshResult.Pending
                        is SessionException -> RefreshResult.Expired
                        is NoInternetConnectionException -> RefreshResult.TimedOut
                        is ApiErrorResponse -> RefreshResult.LoginServiceFailure(
                            code = r.code,
                            reason = r.reason
                        )

                        is AccountValidationException -> RefreshResult.Revoked
                        is AccountInfoError -> RefreshResult.Started
                        else -> RefreshResult.UnableToLoginFailure(r)
                    },
                )
            }
    }
}
