package app.login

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
import vpn.api.AccountService.ApiErrorResponse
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

    private fun finishLogin(userSession: AuthState.ActiveSession): Flow<NotificationIcons> = userSessionRepository
        .saveActiveSession(userSession)
        .flatMapLatest {
            // Configuration is fetched only after the session is saved, and each value it emits is
            // reported as Success.
            updateExternalConfigurationDomainInteractor
                .observe()
                .map { NotificationIcons.Success }
                .catch {
                    // A configuration failure does not fail the login: the session is already
                    // stored, so Success is still emitted.
                    AppLogger.error("Unable to fetch configuration.")
                    emit(NotificationIcons.Success)
                }
        }

    private fun refreshToken(
        accessToken: String,
        refreshToken: String,
    ): Flow<NotificationIcons> {
        // The placeholder session carries only the two tokens; expiry times, account fields and
        // proxy settings are zero, empty or null, and skipTokenRefresh is true so validation
        // checks the given tokens without refreshing them first.
        val session = AuthState.ActiveSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpirationEpochTime = 0L,
            refreshTokenExpirationEpochTime = 0L,
            userAccount = UserAccount(
                id = 0,
                emailAddress = "",
                paid = false,
                external = false,
                password = "",
                expirationEpochSeconds = 0L
            ),
            getActiveVlessProxyMode = null,
            getActiveVlessProxyPort = null,
            skipTokenRefresh = true
        )

        // Any failure here, including from the session save or configuration step, maps to one
        // result, so a caller sees a single emission rather than an exception.
        return accountGateway
            .validateSession(session = session, configuration = ApiConfiguration())
            .flatMapLatest(::finishLogin)
            .catch { r ->
                emit(
                    when (r) {
                        is NoInternetConnectionException -> NotificationIcons.NoInternetConnection
                        is AccountInfoError -> NotificationIcons.AccountInfoError
                        is DeviceApiError -> NotificationIcons.DeviceError
                        is AccountUpdateException -> NotificationIcons.AccountUpdateError
                        is SessionException -> NotificationIcons.SessionExpired
                        is NoInternetException -> NotificationIcons.NoInternet
                        else -> NotificationIcons.UnknownRefreshError(r)
                    },
                )
            }
    }

    /**
     * Returns a cold flow; the session is refreshed, saved and configuration updated only once it
     * is collected.
     */
    override fun execute(accessToken: String, refreshToken: String): Flow<NotificationIcons> {
        // A blank token yields its own result without any network call; the access token is
        // checked first, so two blank tokens report EmptyAccessToken.
        if (accessToken.isBlank()) {
            return flowOf(NotificationIcons.EmptyAccessToken)
        }

        if (refreshToken.isBlank()) {
            return flowOf(NotificationIcons.EmptyRefreshToken)
        }

        return accountGateway
            .refreshSession(
                accessToken = accessToken,
                refreshToken = refreshToken
            )
            .flatMapLatest(::finishLogin)
            .catch { r ->
                emit(
                    when (r) {
                        is AccountApiError -> refreshToken(
                            accessToken = accessToken,
                            refreshToken = refreshToken,
                        ).firstOrNull()
                            ?: NotificationIcons.UnknownError(r)

                        is DeviceApiError -> NotificationIcons.DeviceError
                        is SessionException -> NotificationIcons.SessionExpired
                        is NoInternetConnectionException -> NotificationIcons.NoInternetConnection
                        is ApiErrorResponse -> NotificationIcons.ApiError(
                            code = r.code,
                            reason = r.reason
                        )

                        is AccountValidationException -> NotificationIcons.AccountValidationError
                        is AccountInfoError -> NotificationIcons.AccountInfoError
                        else -> NotificationIcons.UnknownError(r)
                    },
                )
            }
    }
}
