/*
 * Fetches the API configuration for the active user session, saves it and reports progress as
 * UpdateResult values. observe builds a cold flow: read the session, fetch the configuration and
 * emit it. Failures there are retried as RefreshOnFailureSuspend decides, using the token
 * refresher. Each saved result becomes Success, with Loading emitted first, and the listed
 * ApiConfigService errors are swallowed.
 */
package app.account

import app.repository.ActiveUserSessionRepository
import app.repository.ApiConfigurationRepository
import auth.refresh.RefreshOnFailureSuspend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retryWhen
import vpn.api.ApiConfigService

class UpdateExternalConfigurationDomainInteractor(
    private val externalConfigurationGateway: ApiConfigService,
    private val apiConfigurationRepository: ApiConfigurationRepository,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val refreshTokenDomainInteractor: TokenRefresher,
) : UpdateResultSource {
    override fun observe(): Flow<UpdateResult> {
        return flow {
            // With no session the flow ends without a value, so collectors see only Loading.
            val currentSession = userSessionRepository.get()
                .firstOrNull()
                ?: return@flow
            // Only the first fetched configuration is used; an empty fetch also ends quietly.
            val result = externalConfigurationGateway.fetchApiConfiguration(currentSession)
                .firstOrNull()
                ?: return@flow
            emit(result)
        }.retryWhen(
            RefreshOnFailureSuspend(
                tokenRefresher = refreshTokenDomainInteractor
            )
        ).flatMapLatest { apiConfig ->
            apiConfigurationRepository.save(apiConfig)
        }.map<Unit, UpdateResult> {
            // Each Unit the save flow emits becomes one Success, so several emissions give several
            // Success values.
            UpdateResult.Success
        }.onStart {
            // Emitted before any work starts, so collectors first see Loading until a Success
            // follows.
            emit(
                UpdateResult.Loading
            )
        }.catch { t: Throwable? ->
            when (t) {
                is ApiConfigService.ConfigFetchError,
                is ApiConfigService.ConfigException -> {
                    /* Do NOT bubble up */
                }
                is ApiConfigService.ConfigApiError -> {
                    /* Do NOT bubble up */
                }
                else -> {
                    // Any other error, from fetching, retrying or saving, ends the flow with this
                    // failure.
                    emit(
                        UpdateResult.UnableToUpdateConfigurationFailure(t)
                    )
                }
            }

        }
    }

}
