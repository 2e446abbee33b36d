/*
 * Runs logout as one sequential Flow: the active session is paired with the API configuration, the
 * server call is made with the session's access token, then credentials, session and device unique
 * id are cleared in turn before a LogoutStatus is emitted. Each flatMapConcat stage starts only
 * from an emission of the stage before it.
 */
package app.login

import app.flow.catchOrEmpty
import app.flow.onErrorComplete
import app.flow.zipPair
import app.repository.ActiveUserSessionRepository
import app.repository.ApiConfigurationRepository
import app.repository.CredentialsRepository
import app.repository.DeviceUniqueIdRepository
import app.vpn.config.ApiConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map
import logging.AppLogger
import vpn.api.AccountService

/**
 * Logs the current session out on the server, then clears the stored credentials,
 * the session and the device unique id.
 */
internal class LogoutInteractor(
    private val userCredentialsRepository: CredentialsRepository,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val deviceUniqueIdRepository: DeviceUniqueIdRepository,
    private val accountGateway: AccountService,
    private val apiConfigurationRepository: ApiConfigurationRepository
) : LogoutInteractorContract {

    /**
     * A missing API configuration falls back to a default-constructed ApiConfiguration, so the
     * server call still runs; session.first is the session and session.second is that
     * configuration.
     */
    override fun execute(): Flow<LogoutStatus> =
        userSessionRepository
            .get()
            .zipPair(
                apiConfigurationRepository
                    .get()
                    .map { it ?: ApiConfiguration() }
            )
            .flatMapConcat { session ->
                accountGateway
                    .applyApiConfiguration(
                        accessToken = session.first.accessToken,
                        apiConfiguration = session.second
                    )
                    .catchOrEmpty { throwable ->
                        AppLogger.error(throwable, "Error trying to logout the user session.")
                    }
            }
            .onErrorComplete()
            .flatMapConcat {
                // If any clear emits nothing, the later clears and the Success mapping never run.
                userCredentialsRepository
                    .clear()
            }
            .flatMapConcat {
                userSessionRepository
                    .clear()
            }
            .flatMapConcat {
                deviceUniqueIdRepository
                    .clear()
            }
            .map { LogoutStatus.Success as LogoutStatus }
            .catch {
                // Any upstream exception becomes UnableToLogoutFailure; the cast to LogoutStatus
                // above widens the flow's type so that this subtype can be emitted.
                emit(LogoutStatus.UnableToLogoutFailure(it))
            }
}
