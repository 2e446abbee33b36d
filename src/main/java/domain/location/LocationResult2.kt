/*
 * Outcomes of LocationLocator.locate: a resolved Location2, or one of three distinct no-result
 * markers.
 */
package domain.location

import app.vpn.config.Location2

sealed class LocationResult2 {
    data class Success(
        val location: Location2,
    ) : LocationResult2()

    object Idle : LocationResult2()

    object NoLocation : LocationResult2()

    object NoServers : LocationResult2()
}
