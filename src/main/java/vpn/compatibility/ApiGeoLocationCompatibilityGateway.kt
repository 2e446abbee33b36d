/*
 * Fetches the device's public IP and location as one GeoInfo through the AuthTokenService
 * interface, and turns failures into that interface's exception types. get builds a cold flow: it
 * closes idle pooled connections, reads the client id and secret from the enabled IP-geo option,
 * calls the endpoint, and emits a single GeoInfo. Any exception thrown while the flow runs goes
 * through mapError before it is rethrown.
 */
package vpn.compatibility

import app.config.IpGeoOption
import app.vpn.config.GeoInfo
import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.compatibility.gateway.retrofit.GeoLocationCompatibilityEndpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient
import retrofit2.HttpException
import vpn.api.AuthTokenService
import vpn.mapper.ErrorResponseParser
import java.net.UnknownHostException
import java.util.UUID

class ApiGeoLocationCompatibilityGateway(
    private val geoLocationEndpoint: GeoLocationCompatibilityEndpoint,
    private val okhttp: OkHttpClient,
    private val ipGeoLegacyRequest: IpGeoOption.Enabled,
    private val moshi: Moshi
) : AuthTokenService {

    override fun get(authToken: String): Flow<GeoInfo> = flow {
        // Closes idle pooled connections first, so this request does not reuse one of them.
        okhttp.connectionPool.evictAll()
        val geoLocationConfig = ipGeoLegacyRequest.config()
        // A fresh random UUID string is passed on every collection of the flow.
        val response = geoLocationEndpoint.get(geoLocationConfig.clientId(), geoLocationConfig.clientSecret(), UUID.randomUUID().toString())

        emit(
            GeoInfo(
                countryCode = response.location.countryCode,
                city = response.location.city,
                latitude = response.location.latitude,
                longitude = response.location.longitude,
                ip = response.ip
            )
        )
    }
        .catch { e -> throw mapError(e) }

    /**
     * Turns UnknownHostException into NoInternetConnectionException and returns other non-HTTP
     * errors unchanged. HTTP 400 becomes TokenException. Any other status becomes
     * TokenErrorResponse with the parsed body code, or 0 if there is none. For example, a 500 with
     * no parsable body gives code 0 and message "500: -".
     */
    private fun mapError(error: Throwable): Throwable {
        if (error is UnknownHostException) {
            return AuthTokenService.NoInternetConnectionException()
        }
        if (error !is HttpException) {
            return error
        }

        val body = ErrorResponseParser.parse(error, moshi)
        if (error.code() == 400) {
            return AuthTokenService.TokenException()
        }
        return AuthTokenService.TokenErrorResponse(body?.code ?: 0, "${error.code()}: ${body?.reason ?: "-"}")
    }
}
