package app.connect.result

import app.vpn.config.ServerSelector
import domain.location.LocationLocator
import domain.location.LocationResult2
import kotlinx.coroutines.flow.Flow

/**
 * Looks the selector up through the location locator.
 */
class ServerStateImpl(
    private val locationRequestToLocationDomainInteractor: LocationLocator
) : ServerState {
    override fun execute(locationRequest: ServerSelector): Flow<LocationResult2> =
        locationRequestToLocationDomainInteractor.locate(locationRequest)
}
