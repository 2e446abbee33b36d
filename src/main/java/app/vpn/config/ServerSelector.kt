package app.vpn.config

import app.vpn.config.Location2 as Location

/**
 * Desired server selected by the user.
 */
sealed class ServerSelector {
    /**
     * Selects server by country code.
     *
     * @property countryCode Country code
     */
    data class ByCountryCode(val countryCode: String): ServerSelector()

    /**
     * Selects server by city name and country code.
     *
     * @property cityName City name
     * @property countryCode Country code
     */
    data class ByCityName(val cityName: String, val countryCode: String): ServerSelector()

    /**
     * Selects server by server name.
     *
     * @property serverName Server name
     */
    data class ByServerName(val serverName: String): ServerSelector()

    /**
     * Search server by geographic location.
     *
     * @property location Geographic location coordinates
     */
    data class ByLocation(val location: Location): ServerSelector()
}
