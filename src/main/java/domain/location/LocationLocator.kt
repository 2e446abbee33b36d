/*
 * Contract turning any ServerSelector into a flow of LocationResult2 values.
 */
package domain.location

import kotlinx.coroutines.flow.Flow
import app.vpn.config.ServerSelector

interface LocationLocator {
    fun locate(locationRequest: ServerSelector): Flow<LocationResult2>
}
