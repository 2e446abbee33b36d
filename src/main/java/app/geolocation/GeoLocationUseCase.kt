/*
 * Runs a geolocation lookup and delivers its outcomes as a flow of GeoLocationResult values.
 */
package app.geolocation

import kotlinx.coroutines.flow.Flow

interface GeoLocationUseCase {
    fun execute(): Flow<GeoLocationResult>
}
