/*
 * Decides whether the stored session token should be refreshed and turns the outcome into a flow
 * of RefreshTokenResult values. refreshToken reads the first stored session and classifies it with
 * getRefreshState unless a refresh is forced. Depending on that class, it emits a single result,
 * revalidates the session through the account service and saves the returned session, or falls
 * back to login with stored credentials. login maps each LoginState from LoginDomainInteractor to
 * a result. Failures in the main chain are caught at the end and mapped by exception type, and
 * unknown errors are retried through login.
 */
package app.account

import app.account.LoginState.CancelledState
import app.account.LoginState.ReadyState
import app.account.LoginState.LoginServiceFailure
import app.account.LoginState.StartedState
import app.account.LoginState.VerifyingState
import app.account.RefreshTokenResult.RefreshTokenCancelled
import app.account.RefreshTokenResult.RefreshTokenExpired
import app.account.RefreshTokenResult.RefreshTokenNetworkError
import app.account.RefreshTokenResult.RefreshTokenNotNeeded
import app.account.RefreshTokenResult.RefreshTokenPending
import app.account.RefreshTokenResult.RefreshTokenRetryable
import app.account.RefreshTokenResult.RefreshTokenServiceFailure
import app.account.RefreshTokenResult.RefreshTokenTimeout
import app.account.RefreshTokenResult.RefreshTokenUnableFailure
import app.account.RefreshTokenResult.RefreshTokenUnauthorized
import app.flow.catchOrEmpty
import app.flow.firstAsOptional
import app.flow.singleValueFlow
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import vpn.api.AccountService
import app.repository.ActiveUserSessionRepository
import app.repository.ApiConfigurationRepository
import app.repository.CredentialsRepository
import logging.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import java.util.concurrent.TimeUnit

class TokenRefreshInteractor(
    private val loginDomainInteractor: LoginDomainInteractor,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val userCredentialsRepository: CredentialsRepository,
    private val accountGateway: AccountService,
    private val apiConfigurationRepository: ApiConfigurationRepository
) : TokenRefresher {
    /**
     * Only the first stored session is used, so later repository emissions don't restart the
     * chain. forceRefresh skips the time check and always takes the revalidation path.
     */
    override fun refreshToken(forceRefresh: Boolean): Flow<RefreshTokenResult> {
        return userSessionRepository.get().firstAsOptional().flatMapLatest { userSession ->
            when (userSession) {
                // When no session is stored, a single result is emitted without contacting the
                // account service.
                null -> singleValueFlow(RefreshTokenRetryable)
                else -> {
                    val refreshState =
                        if (forceRefresh) RefreshState.SoonToExpireState else getRefreshState(
                            userSession
                        )
                    when (refreshState) {
                        RefreshState.ValidState -> {
                            AppLogger.info("The current token is valid and not eligible to refresh...")
                            singleValueFlow(RefreshTokenNetworkError)
                        }

                        RefreshState.SoonToExpireState -> {
                            AppLogger.info("The current token is soon to expire Refreshing the current session values...")
                            // A null stored configuration is replaced by a default
                            // ApiConfiguration, so revalidation still runs. Each session emitted
                            // by validateSession is saved, and each completed save becomes one
                            // result. Any failure in this branch is caught locally and replaced by
                            // the first login result, so it does not reach the outer catch.
                            apiConfigurationRepository.get()
                                .map { it ?: ApiConfiguration() }
                                .flatMapLatest { apiConfiguration ->
                                    accountGateway.validateSession(userSession, apiConfiguration)
                                        .flatMapLatest {
                                            userSessionRepository.save(it)
                                        }.map<Unit, RefreshTokenResult> { RefreshTokenTimeout }
                                        .catch { emit(login().first()) }
                                }
                        }

                        RefreshState.ExpiredState -> {
                            when {
                                // Sessions with tokeAuthMode set are not logged in again after
                                // expiry.
                                userSession.tokeAuthMode -> singleValueFlow(RefreshTokenNotNeeded)

                                else -> {
                                    AppLogger.info("The current token has expired, trying to do a login")
                                    login()
                                }
                            }
                        }
                    }
                }
            }
        }.catch { cause ->
            AppLogger.error("An error occurred during the refresh token process.")
            // Known account service exceptions map directly to a fixed result. Any other error
            // triggers a login, and only the first result of that login is emitted.
            val result = when (cause) {
                is AccountService.NoInternetConnectionException -> RefreshTokenUnauthorized
                is AccountService.DeviceApiError -> RefreshTokenNotNeeded
                is AccountService.AccountUpdateException -> RefreshTokenCancelled
                is AccountService.SessionException -> RefreshTokenPending
                else -> {
                    AppLogger.info("Trying to login to refresh current session values.")
                    login().first()
                }
            }
            emit(result)
        }
    }

    /**
     * Each credential emission from the repository restarts the login through flatMapLatest. The
     * handler given to catchOrEmpty emits RefreshTokenUnableFailure.
     */
    private suspend fun login(): Flow<RefreshTokenResult> {
        return userCredentialsRepository.get()
            .flatMapLatest { userCredentials ->
                loginDomainInteractor.login(userCredentials)
                    .map { loginState ->
                        when (loginState) {
                            VerifyingState -> RefreshTokenPending
                            StartedState -> RefreshTokenTimeout
                            ReadyState -> RefreshTokenExpired
                            CancelledState -> RefreshTokenUnauthorized
                            is LoginServiceFailure -> RefreshTokenServiceFailure(
                                loginState.code,
                                loginState.reason
                            )

                            else -> RefreshTokenUnableFailure()
                        }
                    }
            }
            .catchOrEmpty { emit(RefreshTokenUnableFailure()) }
    }

    private fun getRefreshState(userSession: AuthState.ActiveSession): RefreshState {
        // expires is multiplied by 1000, so it is read as epoch seconds, while tokenCreatedDate is
        // compared as epoch milliseconds.
        val expiredTimeMillis = userSession.expires * 1000L
        return when {
            // A session whose expiry is not after its creation time counts as expired at once.
            // This also keeps the lifetime used below positive.
            expiredTimeMillis <= userSession.tokenCreatedDate -> RefreshState.ExpiredState
            else -> {
                // Refreshing becomes possible after 80% of the token lifetime and stays possible
                // until 30 days past its expiry.
                val soonToExpireStateMillis = userSession.tokenCreatedDate +
                        ((expiredTimeMillis - userSession.tokenCreatedDate) * 0.8).toLong()

                // For example, a token created at 0 with expiry at 10,000,000 ms has its refresh
                // threshold at 8,000,000 ms. Before that time it is valid. From then until
                // 10,000,000 plus 2,592,000,000 ms it is soon to expire, and after that it is
                // expired.
                val graceIdlePeriodExpiryMillis =
                    expiredTimeMillis + TimeUnit.DAYS.toMillis(30L)

                // The device clock is read here, so the same session can be classified differently
                // on later calls.
                val currentTimeMillis = System.currentTimeMillis()
                when {
                    currentTimeMillis < soonToExpireStateMillis -> RefreshState.ValidState
                    currentTimeMillis in soonToExpireStateMillis until graceIdlePeriodExpiryMillis -> RefreshState.SoonToExpireState
                    else -> RefreshState.ExpiredState
                }
            }
        }
    }

    /**
     * Time-based classification of a session, used only to choose the branch in refreshToken.
     */
    sealed class RefreshState {
        object ValidState : RefreshState()
        object ExpiredState : RefreshState()
        object SoonToExpireState : RefreshState()
    }
}
