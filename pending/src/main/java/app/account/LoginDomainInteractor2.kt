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

/**
 * Logs in with user credentials and device info, then persists the active session and the
 * credentials, reporting every outcome as a LoginResult.
 */
class LoginDomainInteractor2(
    private val userCredentialsRepository: CredentialsRepository,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val accountGateway: AccountService,
    private val getDeviceInfoDomainInteractor: DeviceInfoProvider
) : LoginDomainInteractor {

    /**
     * Blank checks return a single result without touching device info or the network; username is
     * checked first, so both blank gives InvalidUsername.
     */
    override fun execute(userCredentials: UserCredentials): Flow<LoginResult> {
        if (userCredentials.username.isBlank()) {
            return flowOf(LoginResult.InvalidUsername)
        }
        if (userCredentials.password.isBlank()) {
            return flowOf(LoginResult.InvalidPassword)
        }

        // flatMapLatest drops an in-flight login if device info emits again, so only the latest
        // device info drives the login.
        return getDeviceInfoDomainInteractor.getDeviceInfo()
            .flatMapLatest { deviceInfoResult ->
                when (deviceInfoResult) {
                    is DeviceInfoResult.Failure -> flowOf(LoginResult.Unknown(deviceInfoResult.throwable))
                    is DeviceInfoResult.Success -> accountGateway.loginWithCredentials(
                        userCredentials,
                        deviceInfoResult.deviceInfo
                    )
                        .flatMapLatest { activeSession -> userSessionRepository.save(activeSession) }
                        .flatMapLatest { userCredentialsRepository.save(userCredentials) }
                        .map { LoginResult.Success }
                }
            }
            .catch { throwable ->
                // Translate gateway failures into login results
                val result = when (throwable) {
                    is AccountService.AccountFetchException -> LoginResult.AccountFetchFailed
                    is AccountService.AccountInfoError -> LoginResult.AccountInfoFailed
                    is AccountService.ErrorResponse2 -> LoginResult.ServerError(
                        code = throwable.code,
                        reason = throwable.reason
                    )

                    is AccountService.AccountValidationException -> LoginResult.AccountValidationFailed
                    is AccountService.NoInternetConnectionException -> LoginResult.NoInternet
                    is AccountService.SessionException -> LoginResult.SessionExpired
                    else -> LoginResult.Unknown(throwable)
                }
                // catch only sees errors from upstream, so after emitting this one result the flow
                // completes instead of throwing.
                emit(result)
            }
    }
}
