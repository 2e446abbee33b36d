/*
 * Resolves a ServerSelector into LocationResult2 values by querying ConnectionStore and keeping
 * only the first match of each emitted list. Each selector kind has its own fallback, used both
 * for an empty list and for an upstream error: Idle for city names, NoLocation for country codes,
 * NoServers for server names.
 */
package domain.location

import app.repository.ConnectionStore
import kotlinx.coroutines.flow.Flow
import app.vpn.config.ServerSelector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class LocationRequestInteractor(
    private val serversLocationRepository: ConnectionStore,
) : LocationLocator {
    /**
     * ByLocation needs no lookup and emits its location once; the other branches emit once per
     * list the repository flow produces, and stop after a caught error.
     */
    override fun locate(locationRequest: ServerSelector): Flow<LocationResult2> =
        when (locationRequest) {
            is ServerSelector.ByCityName ->
                serversLocationRepository
                    .getServerCitiesByName(locationRequest.countryCode, locationRequest.cityName)
                    .map {
                        // If several cities match, only the first one in the list is used.
                        val foundCity = it.firstOrNull()
                        if (foundCity != null) LocationResult2.Success(foundCity) else LocationResult2.Idle
                    }.catch { emit(LocationResult2.Idle) }

            is ServerSelector.ByCountryCode ->
                serversLocationRepository
                    .getServerCountriesByCode(locationRequest.countryCode)
                    .map {
                        val foundCountry = it.firstOrNull()
                        if (foundCountry != null) LocationResult2.Success(foundCountry) else LocationResult2.NoLocation
                    }.catch { emit(LocationResult2.NoLocation) }

            is ServerSelector.ByServerName ->
                serversLocationRepository
                    .getServersByName(locationRequest.serverName)
                    .map {
                        it.firstOrNull()?.let { LocationResult2.Success(it) }
                            ?: LocationResult2.NoServers
                    }.catch { emit(LocationResult2.NoServers) }

            is ServerSelector.ByLocation -> flowOf(LocationResult2.Success(locationRequest.location))
        }
}
