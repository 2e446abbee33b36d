/*
 * Logs a user in and reports progress as a Flow of LoginState. After basic credential checks, it
 * fetches device info and calls the account service. It then saves the returned session and then
 * the credentials, in that order. Each save starts only after the step before it emits, and every
 * emission of the final save maps to StartedState. Any exception thrown along the chain is turned
 * into a LoginState by catch instead of reaching the collector.
 */
package app.account

import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import vpn.api.AccountService
import app.repository.ActiveUserSessionRepository
import app.repository.CredentialsRepository

internal class LoginDomainInteractor2(
    private val userCredentialsRepository: CredentialsRepository,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val accountGateway: AccountService,
    private val getDeviceInfoDomainInteractor: DeviceInfoProvider
) : LoginDomainInteractor {

    override fun login(userCredentials: UserCredentials): Flow<LoginState> {
        // Blank checks return a single-state flow without fetching device info or calling the
        // service; a blank username is checked before a blank password.
        if (userCredentials.username.isBlank()) {
            return flowOf(LoginState.IdleState)
        }
        if (userCredentials.password.isBlank()) {
            return flowOf(LoginState.LoadingState)
        }

        // flatMapLatest cancels the running inner login chain if device info emits again, so only
        // the latest device info drives the login.
        return getDeviceInfoDomainInteractor.getDeviceInfo()
            .flatMapLatest { deviceInfoResult ->
                when (deviceInfoResult) {
                    is DeviceInfoResult.UnableToObtainDeviceInfoFailure -> flowOf(LoginState.UnableToLoginFailure(deviceInfoResult.throwable))
                    is DeviceInfoResult.Success -> accountGateway.loginWithCredentials(
                        userCredentials,
                        deviceInfoResult.deviceInfo
                    )
                        .flatMapLatest { activeSession -> userSessionRepository.save(activeSession) }
                        .flatMapLatest { userCredentialsRepository.save(userCredentials) }
                        .map<Unit, LoginState> { LoginState.StartedState }
                }
            }
            .catch { throwable ->
                // Translate gateway failures into login results
                val result = when (throwable) {
                    is AccountService.AccountFetchException -> LoginState.VerifyingState
                    is AccountService.AccountInfoError -> LoginState.UnableToLoginFailure(throwable)
                    is AccountService.ErrorResponse2 -> LoginState.LoginServiceFailure(
                        code = throwable.code,
                        reason = throwable.reason
                    )

                    is AccountService.AccountValidationException -> LoginState.PendingState
                    is AccountService.NoInternetConnectionException -> LoginState.CancelledState
                    is AccountService.SessionException -> LoginState.ReadyState
                    else -> LoginState.UnableToLoginFailure(throwable)
                }
                // catch only handles upstream failures; after emitting the mapped state the flow
                // completes normally.
                emit(result)
            }
    }
}
