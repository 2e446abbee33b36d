/*
 * Fetches GeoInfo from the gateway with a blank auth token and wraps each value in Success.
 * Upstream exceptions are caught and turned into one final failure result, so collectors get a
 * result rather than an error. There is no session lookup, retry or token refresh here.
 */
package app.geolocation

import app.vpn.config.GeoInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import vpn.api.AuthTokenService

internal class GetGeoLocationCompatibilityInteractor(private val geoLocationGateway: AuthTokenService) :
    GeoLocationUseCase {
    override fun execute(): Flow<GeoLocationResult> {
        return  geoLocationGateway.get(authToken = "")
            .map<GeoInfo, GeoLocationResult> { geoInfo ->
                GeoLocationResult.Success(geoInfo = geoInfo)
            }.catch { throwable ->
                when (throwable) {
                    is AuthTokenService.NoInternetConnectionException -> {
                        emit(GeoLocationResult.NotAvailable)
                    }
                    is AuthTokenService.TokenErrorResponse -> {
                        emit(GeoLocationResult.GeoLocationServiceFailure(throwable.reason))
                    }
                    else -> {
                        // TokenUnavailableException also lands in this branch, unlike in
                        // GetGeoLocationInteractor.
                        emit(GeoLocationResult.UnableToObtainGeoInfoFailure(throwable))
                    }
                }
            }
    }

}
