/*
 * Looks up the caller's location and IP with a bearer token and emits a single GeoInfo, mapping
 * failures to AuthTokenService exception types. Each collection first clears the OkHttp connection
 * pool, then calls the configured geo endpoint and copies the location fields and IP into GeoInfo.
 * Errors are translated with the same status and body-code table as the configuration gateway,
 * using Token-named exceptions.
 */
package vpn.gateway

import app.config.SdkConfiguration
import app.vpn.config.GeoInfo
import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient
import retrofit2.HttpException
import vpn.api.AuthTokenService
import vpn.mapper.ErrorResponseParser
import java.net.UnknownHostException

class ApiGeoLocationGateway(
    private val endpoint: SdkEndpoint,
    private val sdkConfiguration: SdkConfiguration,
    private val okhttp: OkHttpClient,
    private val moshi: Moshi
) : AuthTokenService {
    @Suppress("TooGenericExceptionCaught")
    override fun get(authToken: String): Flow<GeoInfo> {
        // The flow is cold, so every collection repeats both the eviction and the request. The
        // eviction acts on this OkHttpClient's pool, so it affects every caller sharing that
        // instance.
        return flow {
            // drop pooled connections before making the request
            okhttp.connectionPool.evictAll()

            val geolocation = endpoint.getGeolocation(
                sdkConfiguration.vpnApi.ipGeoApi,
                "Bearer $authToken",
            )

            // Values are copied straight from the response's location object and its top-level ip,
            // and no defaults are applied, unlike the DNS lookups in the configuration gateway.
            val geoEntry = GeoInfo(
                geolocation.location.countryCode,
                geolocation.location.city,
                geolocation.location.latitude,
                geolocation.location.longitude,
                geolocation.ip
            )
            emit(geoEntry)
        }.catch { error ->
            val apiError = when (error) {
                is UnknownHostException -> AuthTokenService.NoInternetConnectionException()
                is HttpException -> {
                    // The parse may return null. A 401 then falls to the generic branch with code
                    // 0, while a 403 maps to TokenApiError.
                    val errorResponse = ErrorResponseParser.parse(error, moshi)
                    when (error.code()) {
                        // Bad request / method not allowed
                        400, 405 -> {
                            AuthTokenService.TokenException()
                        }
                        // Unauthorized
                        401 -> when (errorResponse?.code) {
                            1001 -> AuthTokenService.TokenFetchError()
                            // fallback to a generic error with status code and reason
                            else -> AuthTokenService.TokenErrorResponse(
                                errorResponse?.code ?: 0,
                                "${error.code()}: ${errorResponse?.reason ?: "-"}"
                            )
                        }
                        // Forbidden
                        403 -> when (errorResponse?.code) {
                            1099 -> AuthTokenService.TokenUnavailableException()
                            1105 -> AuthTokenService.TokenApiError()
                            null -> AuthTokenService.TokenApiError()
                            // fallback to a generic error with the API's code and reason
                            else -> AuthTokenService.TokenErrorResponse(
                                errorResponse.code,
                                errorResponse.reason
                            )
                        }
                        // Too many requests
                        429 -> AuthTokenService.TokenUnavailableException()
                        else -> AuthTokenService.TokenErrorResponse(
                            errorResponse?.code ?: 0,
                            "${error.code()}: ${errorResponse?.reason ?: "-"}"
                        )
                    }
                }
                else -> error
            }
            // For example, a 502 with an unreadable body becomes TokenErrorResponse(0, "502: -").
            // Non-HTTP errors other than UnknownHostException are rethrown unchanged.
            throw apiError
        }
    }
}
