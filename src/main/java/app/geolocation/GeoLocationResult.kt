/*
 * Outcomes of a geolocation lookup: a GeoInfo on success, or one of several distinct failures.
 */
package app.geolocation

import app.vpn.config.GeoInfo

sealed class GeoLocationResult {

    data class Success(val geoInfo: GeoInfo) : GeoLocationResult()
    data class UnableToObtainGeoInfoFailure(val throwable: Throwable?) : GeoLocationResult()

    object NotAvailable : GeoLocationResult()
    /**
     * Emitted by GetGeoLocationInteractor only for TokenUnavailableException.
     */
    object NotSupported : GeoLocationResult()
    data class GeoLocationServiceFailure(val message: String?) : GeoLocationResult()
}
