/*
 * Holds one fixed fallback GeoInfo with country code US and no city.
 */
package app.account

import app.vpn.config.GeoInfo

object DefaultLocations {

    private val DEFAULT_LOCATION: GeoInfo = GeoInfo(
        countryCode = "US",
        city = null,
        latitude = 39.8283,
        longitude = -98.5795,
        ip = "0.0.0.0"
    )

    /**
     * Returns the same instance on every access.
     */
    val defaultLocation: GeoInfo get() = DEFAULT_LOCATION
}
