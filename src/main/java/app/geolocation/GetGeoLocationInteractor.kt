/*
 * Fetches GeoInfo for the active user session and reports it as a GeoLocationResult. The inner
 * flow reads the session once, queries the gateway with its access token and emits the first
 * GeoInfo. retryWhen passes failures to RefreshOnFailureSuspend, which decides whether the block
 * runs again. map then wraps the value in Success, and catch turns any exception left after
 * retries into a final failure result.
 */
package app.geolocation

import app.account.TokenRefresher
import app.repository.ActiveUserSessionRepository
import app.vpn.config.GeoInfo
import auth.refresh.RefreshOnFailureSuspend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import vpn.api.AuthTokenService
import vpn.api.AuthTokenService.NoInternetConnectionException
import vpn.api.AuthTokenService.TokenErrorResponse
import vpn.api.AuthTokenService.TokenUnavailableException

class GetGeoLocationInteractor(
    private val geoLocationGateway: AuthTokenService,
    private val userSessionRepository: ActiveUserSessionRepository,
    private val refreshTokenDomainInteractor: TokenRefresher
) : GeoLocationUseCase {

    override fun execute(): Flow<GeoLocationResult> {
        return flow {
            // A null session ends the flow without emitting, so collectors receive no result at
            // all.
            val session = userSessionRepository.get().first() ?: return@flow
            emit(geoLocationGateway.get(authToken = session.accessToken).first() ?: return@flow)
        }.retryWhen(RefreshOnFailureSuspend(refreshTokenDomainInteractor))
            .map<GeoInfo, GeoLocationResult> { geoInfo ->
                GeoLocationResult.Success(geoInfo = geoInfo)
            }.catch { throwable ->
                when (throwable) {
                    is NoInternetConnectionException -> {
                        emit(GeoLocationResult.NotAvailable)
                    }

                    is TokenErrorResponse -> {
                        emit(GeoLocationResult.GeoLocationServiceFailure(throwable.reason))
                    }

                    is TokenUnavailableException -> {
                        // A missing token is reported as NotSupported rather than as a generic
                        // failure.
                        emit(GeoLocationResult.NotSupported)
                    }

                    else -> {
                        emit(GeoLocationResult.UnableToObtainGeoInfoFailure(throwable))
                    }
                }
            }
    }
}
