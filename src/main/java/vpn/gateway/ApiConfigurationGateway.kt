/*
 * Fetches the VPN API configuration for an active session and maps failures to ApiConfigService
 * exception types. Each collection calls the endpoint with a bearer token and reduces the
 * response's DNS and header lists to an ApiConfiguration, emitted once. In catch, an unknown host
 * becomes a no-connection exception. An HTTP error is mapped by status and by the code parsed from
 * its body. Any other error is rethrown unchanged.
 */
package vpn.gateway

import app.config.SdkConfiguration
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import retrofit2.HttpException
import vpn.api.ApiConfigService
import vpn.mapper.ErrorResponseParser
import java.net.UnknownHostException

class ApiConfigurationGateway(
    private val endpoint: SdkEndpoint,
    private val sdkConfiguration: SdkConfiguration,
    private val moshi: Moshi
) : ApiConfigService {
    @Suppress("TooGenericExceptionCaught")
    override fun fetchApiConfiguration(userSession: AuthState.ActiveSession): Flow<ApiConfiguration> {
        return flow {
            val configuration = endpoint.getConfiguration(
                "Bearer ${userSession.accessToken}",
                sdkConfiguration.vpnApi.configurationEndpoint
            )

            // Takes the first DNS entry named exactly "filtering". If there is none, or its value
            // is null, the field becomes an empty string instead of failing.
            val filtering = configuration.dns.firstOrNull { it.dnsName == "filtering" }?.dnsValue.orEmpty()
            val partner = configuration.dns.firstOrNull { it.dnsName == "partner" }?.dnsValue.orEmpty()
            // The header list becomes a name-to-value map, and if a name repeats, associate keeps
            // the last value.
            val additionalHeader = configuration.additionalHeaders.associate {
                it.headerName to it.headerValue
            }

            val config = ApiConfiguration(
                filtering,
                partner,
                additionalHeader,
                emptyList()
            )
            emit(config)
        }.catch { error ->
            val apiError = when (error) {
                is UnknownHostException -> ApiConfigService.NoInternetConnectionException()
                is HttpException -> {
                    // The parse result may be null, so every branch below copes with a missing
                    // body code.
                    val errorResponse = ErrorResponseParser.parse(error, moshi)
                    when (error.code()) {
                        // Bad request / method not allowed
                        400, 405 -> {
                            ApiConfigService.ConfigException()
                        }
                        // Unauthorized
                        401 -> when (errorResponse?.code) {
                            1001 -> ApiConfigService.ConfigFetchError()
                            // fallback to a generic error with status code and reason
                            else -> ApiConfigService.ConfigErrorResponse(
                                errorResponse?.code ?: 0,
                                "${error.code()}: ${errorResponse?.reason ?: "-"}"
                            )
                        }
                        // Forbidden
                        403 -> when (errorResponse?.code) {
                            1099 -> ApiConfigService.ConfigUnavailableException()
                            1105 -> ApiConfigService.ConfigApiError()
                            // Unlike 401, a 403 with no parsed body maps to ConfigApiError rather
                            // than to the generic response with code 0.
                            null -> ApiConfigService.ConfigApiError()
                            // fallback to a generic error with the API's code and reason
                            else -> ApiConfigService.ConfigErrorResponse(
                                errorResponse.code,
                                errorResponse.reason
                            )
                        }
                        // Too many requests
                        429 -> ApiConfigService.ConfigUnavailableException()
                        // Unmapped status code
                        else -> ApiConfigService.ConfigErrorResponse(
                            errorResponse?.code ?: 0,
                            "${error.code()}: ${errorResponse?.reason ?: "-"}"
                        )
                    }
                }
                else -> error
            }
            // For example, a 500 whose body carries code 7 and reason "x" becomes
            // ConfigErrorResponse(7, "500: x"), and with no parsable body it becomes
            // ConfigErrorResponse(0, "500: -"). Throwing here makes the mapped exception the
            // flow's failure for the collector.
            throw apiError
        }
    }
}
