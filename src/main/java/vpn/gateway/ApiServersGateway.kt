/*
 * Fetches the VPN server list from the SDK endpoint with a bearer token and turns each server
 * record into a Location2.Server with its country, city and optional maintenance window. The whole
 * list is emitted once. On failure, an unknown host becomes a no-internet exception, and an HTTP
 * error goes through toGatewayException. That method picks a ServerListService exception from the
 * HTTP status and the numeric code in the parsed error body.
 */
package vpn.gateway

import app.config.SdkConfiguration
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import app.vpn.config.Location2
import app.vpn.config.MaintenanceSchedule
import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import retrofit2.HttpException
import vpn.api.ServerListService
import vpn.extensions.getCountryNameFromCountryCode
import vpn.extensions.toErrorResponse
import java.net.UnknownHostException

internal open class ApiServersGateway(
    private val sdkConfiguration: SdkConfiguration,
    private val sdkEndpoint: SdkEndpoint,
    private val moshi: Moshi
) : ServerListService {

    override fun fetchServerList(
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration
    ): Flow<List<Location2.Server>> =
        flow {
            // The request runs only when the flow is collected, and each new collection makes a
            // new call.
            val servers = sdkEndpoint
                .getServer(
                    authHeader = "Bearer ${userSession.accessToken}",
                    extraHeaders = apiConfiguration.headers,
                    api = sdkConfiguration.vpnApi.serversEndpoint
                )
                .servers
                .map { serverData ->
                    val capacity: Int = serverData.capacity

                    // The display name comes from the country code, looked up with the application
                    // context from the client configuration.
                    val country = Location2.Country(
                        getCountryNameFromCountryCode(
                            sdkConfiguration.clientConfiguration.context,
                            serverData.countryCode
                        ),
                        serverData.countryCode
                    )

                    val city = Location2.City(
                        serverData.city,
                        country,
                        serverData.latitude,
                        serverData.longitude
                    )
                    val name: String = serverData.name
                    val ipAddress: String = serverData.ipAddress
                    // A server with no scheduled maintenance gets a null schedule.
                    val maintenance = serverData.scheduledMaintenance?.let { data ->
                        MaintenanceSchedule(data.start, data.end, data.windowInMin)
                    }

                    // The three flags are passed as true for every server, whatever the record
                    // contains.
                    Location2.Server(name, city, ipAddress, capacity, true, true, true, maintenance)
                }
            // The mapped list goes out as a single emission, not one emission per server.
            emit(servers)
        }.catch { exception ->
            throw when (exception) {
                is UnknownHostException -> ServerListService.NoInternetConnectionException()
                is HttpException -> toGatewayException(exception)
                else -> exception
            }
        }

    protected fun toGatewayException(throwable: HttpException): Throwable {
        // The error body is parsed with Moshi and may be null, so every branch below also handles
        // a missing body or code.
        val gatewayException = throwable.toErrorResponse(moshi)
        return when (throwable.code()) {
            400 -> ServerListService.ServerApiError()
            // For 403, code 1099 means unavailable, and 1105 or no code means forbidden. Any other
            // code reaches else only when it is non-null, so the body is non-null there too.
            403 -> when (gatewayException?.code) {
                1099 -> ServerListService.ServerUnavailableException()
                1105, null -> ServerListService.AccessForbiddenException()
                else -> ServerListService.ServerErrorResponse(
                    gatewayException!!.code,
                    gatewayException.reason,
                )
            }

            // For 401, a body with code 1002 and reason "x" gives ServerErrorResponse(1002, "401:
            // x"). With no body it gives (0, "401: -").
            401 -> when (gatewayException?.code) {
                1001 -> ServerListService.ServerFetchError()
                else -> ServerListService.ServerErrorResponse(
                    gatewayException?.code ?: 0,
                    "${throwable.code()}: ${gatewayException?.reason ?: "-"}"
                )
            }
            // 429 maps to the same unavailable exception as 403 with code 1099.
            429 -> ServerListService.ServerUnavailableException()

            // 405 is treated like 400 and gives ServerApiError.
            405 -> {
                ServerListService.ServerApiError()
            }

            else -> ServerListService.ServerErrorResponse(
                gatewayException?.code ?: 0,
                "${throwable.code()}: ${gatewayException?.reason ?: "-"}"
            )
        }
    }
}
