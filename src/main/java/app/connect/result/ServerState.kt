package app.connect.result

import app.vpn.config.ServerSelector
import domain.location.LocationResult2
import kotlinx.coroutines.flow.Flow

/**
 * Turns the requested server selector into the location to connect to (VpnConnectionImpl reads
 * the results as its LocationState).
 */
interface ServerState {
    fun execute(locationRequest: ServerSelector): Flow<LocationResult2>
}
