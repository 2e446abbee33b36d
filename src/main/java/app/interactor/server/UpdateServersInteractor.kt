/*
 * Refreshes the access token and, by the refresh outcome, either reports that outcome as an
 * UpdateServersResult or fetches the active session's server list and stores it. execute starts
 * the refresh, fetchServers reads the API configuration, sessionServers fetches the list and
 * retries through the token refresher, and the store update yields ServersUpdated. Server list
 * errors get their own results; any other exception ends as UnableFailure.
 */
package app.interactor.server

import app.repository.ActiveUserSessionRepository
import app.repository.ApiConfigurationRepository
import app.repository.ConnectionStore
import app.account.RefreshTokenResult
import app.account.TokenRefresher
import app.vpn.config.ApiConfiguration
import app.vpn.config.Location2
import auth.refresh.RefreshOnFailureSuspend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import vpn.api.ServerListService

class UpdateServersInteractor(
    private val activeUserSessionRepository: ActiveUserSessionRepository,
    private val serversGateway: ServerListService,
    private val locationsRepository: ConnectionStore,
    private val refreshTokenDomainInteractor: TokenRefresher,
    private val apiConfigurationRepository: ApiConfigurationRepository
) : UpdateServers {

    /**
     * flatMapLatest cancels a server fetch still in progress when the refresher emits a newer
     * result. Only timeout and network-error outcomes fetch servers; each other outcome maps to
     * one matching result. The trailing catch turns any exception, including those rethrown by
     * fetchServers, into UnableFailure and ends the flow.
     */
    override fun execute(): Flow<UpdateServersResult> =
        refreshTokenDomainInteractor
            .refreshToken()
            .flatMapLatest { result ->
                when (result) {
                    RefreshTokenResult.RefreshTokenTimeout,
                    RefreshTokenResult.RefreshTokenNetworkError,-> fetchServers()
                    RefreshTokenResult.RefreshTokenRetryable,
                    RefreshTokenResult.RefreshTokenNotNeeded -> flowOf(UpdateServersResult.Retrying)
                    RefreshTokenResult.RefreshTokenExpired                             -> flowOf(UpdateServersResult.Expired)
                    RefreshTokenResult.RefreshTokenUnauthorized                        -> flowOf(UpdateServersResult.Unauthorized)
                    RefreshTokenResult.RefreshTokenSuccess                             -> flowOf(UpdateServersResult.Success)
                    RefreshTokenResult.RefreshTokenPending                             -> flowOf(UpdateServersResult.Pending)
                    RefreshTokenResult.RefreshTokenCancelled                           -> flowOf(UpdateServersResult.Cancelled)
                    is RefreshTokenResult.RefreshTokenServiceFailure                   -> flowOf(UpdateServersResult.ServiceFailure(result.code, result.reason))
                    is RefreshTokenResult.RefreshTokenUnableFailure                    -> flowOf(UpdateServersResult.UnableFailure(result.throwable))
                }
            }
            .catch { throwable ->
                emit(UpdateServersResult.UnableFailure(throwable))
            }

    /**
     * Emits the list once, or nothing if there is no session or the service returns null. On
     * failure, retryWhen asks RefreshOnFailureSuspend whether to retry; a retry reruns the whole
     * block, reading the session again.
     */
    private fun sessionServers(config: ApiConfiguration): Flow<List<Location2.Server>> =
        flow {
            val session = activeUserSessionRepository.get().first() ?: return@flow
            val servers = serversGateway.fetchServerList(session, config).first() ?: return@flow
            emit(servers)
        }.retryWhen(RefreshOnFailureSuspend(refreshTokenDomainInteractor))


    /**
     * A missing configuration falls back to the default ApiConfiguration, and a new configuration
     * cancels the fetch for the previous one. Each store update emission becomes ServersUpdated;
     * unmatched exceptions are rethrown.
     */
    private fun fetchServers(): Flow<UpdateServersResult> =
        apiConfigurationRepository
            .get()
            .map { it ?: ApiConfiguration() }
            .flatMapLatest { config -> sessionServers(config) }
            .flatMapLatest { servers -> locationsRepository.updateServers(servers) }
            .map { UpdateServersResult.ServersUpdated }
            .catch<UpdateServersResult> { throwable ->
                when (throwable) {
                    is ServerListService.ServerApiError -> emit(UpdateServersResult.ServerApiError)
                    is ServerListService.ServerFetchError -> emit(UpdateServersResult.ServerFetchError)
                    else -> throw throwable   // the outer catch maps it to UnableFailure
                }
            }
}
