/*
 * Filter choices for a location list: everything, one country, one city, or a name string.
 */
package app.vpn.config

sealed class LocationFilter {
    object AllLocations : LocationFilter()
    data class ByCountry(val country: Location2.Country) : LocationFilter()
    data class ByCity(val city: Location2.City) : LocationFilter()
    data class ByName(val name: String) : LocationFilter()
}
