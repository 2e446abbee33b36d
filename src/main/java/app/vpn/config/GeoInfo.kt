/*
 * Geolocation result: country code, optional city, coordinates and IP address.
 */
package app.vpn.config

data class GeoInfo(
    val countryCode: String,
    val city: String?,
    val latitude: Double,
    val longitude: Double,
    val ip: String
)
