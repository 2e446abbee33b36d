/*
 * Maps a LocationFilter to the matching ConnectionStore query and turns each emitted server list
 * into a FindServersResult.
 */
package app.interactor.server

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEmpty
import app.repository.ConnectionStore
import app.vpn.config.LocationFilter

internal class FindServersInteractor(private val serversLocationRepository: ConnectionStore) :
    FindServers {
    override fun execute(
        options: LocationFilter
    ): Flow<FindServersResult> = when (options) {
        LocationFilter.AllLocations -> serversLocationRepository.getAllServers()
        is LocationFilter.ByName -> {
            serversLocationRepository.getServersByName(options.name)
        }
        is LocationFilter.ByCity -> {
            serversLocationRepository.getServersByCity(options.city)
        }
        is LocationFilter.ByCountry -> serversLocationRepository.getServersByCountry(options.country)
    }.map {
        if (it.isEmpty()) {
            FindServersResult.NoServers
        } else {
            FindServersResult.Success(it)
        }
    }.onEmpty {
        emit(FindServersResult.NoServers)
    }.catch {
        emit(
            FindServersResult.UnableToFindServersFailure(it)
        )
    }
}
