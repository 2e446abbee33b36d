/*
 * Fetches the VPN server list in one of three request formats, chosen by the configured API
 * version, and turns each response entry into the shared Server model. fetchServerList is the only
 * public entry point. It routes to the v3.1 or v3.2 endpoint methods, or hands the Latest case to
 * the inherited ApiServersGateway implementation. Each version-specific path builds a cold Flow
 * that makes one request, maps every entry, emits one list, and turns network and HTTP failures
 * into the gateway's own exceptions. The two older paths differ only in the endpoint call and in
 * how the maintenance schedule is read.
 */
package com.velvivia.vpnsdk.compatibility.gateway

import com.squareup.moshi.Moshi
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import app.config.ApiVersion
import app.config.SdkConfiguration
import vpn.gateway.ApiServersGateway
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import app.vpn.config.Location2.City
import app.vpn.config.Location2.Country
import app.vpn.config.Location2.Server
import app.vpn.config.MaintenanceSchedule
import retrofit2.HttpException
import vpn.api.ServerListService.NoInternetConnectionException
import vpn.extensions.getCountryNameFromCountryCode
import java.net.UnknownHostException

/**
 * This selects the server list request by the configured API version, and maps older response
 * formats to Server.
 */
internal class ServersCompatibilityGateway(
    private val serversApiVersion: ApiVersion,
    private val compabilitySdkEndpoint: CompabilitySdkEndpoint,
    private val sdkConfiguration: SdkConfiguration,
    sdkEndpoint: SdkEndpoint,
    moshi: Moshi,
) : ApiServersGateway(sdkConfiguration, sdkEndpoint, moshi) {


    /**
     * Nothing runs until the returned Flow is collected, and each collection repeats both the
     * request and the mapping.
     */
    private fun getServersThreeOne(
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration
    ): Flow<List<Server>> {
        return flow {
            // The access token is sent as a Bearer authorization header, together with the
            // configuration's extra headers, to the servers endpoint taken from the SDK
            // configuration.
            val response = compabilitySdkEndpoint.getServersThreeOne(
                authHeader = "Bearer ${userSession.accessToken}",
                extraHeaders = apiConfiguration.headers,
                api = sdkConfiguration.vpnApi.serversEndpoint
            )

            val servers = response.servers
                .map {
                    // Capacity comes from the first protocol entry only. An empty protocols list
                    // throws here, and the catch below passes that exception on unchanged.
                    val capacity = it.protocols[0].capacity
                    // All three protocol flags are set to true for every server, whatever the
                    // response holds.
                    Server(
                        name = it.name,
                        city = City(
                            name = it.city,
                            country = Country(
                                // The country name is resolved locally from the country code
                                getCountryNameFromCountryCode(sdkConfiguration.clientConfiguration.context, it.countryCode),
                                code = it.countryCode
                            ),
                            latitude = it.latitude,
                            longitude = it.longitude
                        ),
                        ip = it.ipAddress,
                        capacity = capacity,
                        supportsOpenVpn = true,
                        supportsIKEv2 = true,
                        supportsWireGuard = true,
                        maintenanceSchedule = it.scheduledMaintenance
                            ?.let { scheduledMaintenance ->
                                val start = scheduledMaintenance.toLong()
                                // Only a positive start yields a schedule, so a start of 0 maps to
                                // null, as does a missing value. ends and windowMinutes are set to
                                // 0 because only a start is read on this path.
                                if (start > 0) {
                                    MaintenanceSchedule(
                                        starts = start,
                                        ends = 0L,
                                        windowMinutes = 0
                                    )
                                } else {
                                    null
                                }
                            }
                    )
                }


            // The whole list is emitted once, after every entry is mapped, so a collector gets
            // either all servers or an error and never a partial list.
            emit(servers)
        }.catch {
            // Rethrowing ends the flow with the mapped exception. An unresolvable host becomes
            // NoInternetConnectionException, an HTTP error status goes through toGatewayException,
            // and anything else is rethrown as is.
            throw when (it) {
                is UnknownHostException -> {
                    NoInternetConnectionException()
                }

                is HttpException -> {
                    toGatewayException(it)
                }

                else -> {
                    it
                }
            }
        }
    }

    /**
     * This is the same flow as the v3.1 path, except that the maintenance schedule's start, end
     * and window length are copied straight from the response, with no check on their values.
     */
    private fun getServersThreeTwo(
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration
    ): Flow<List<Server>> {
        return flow {
            val response = compabilitySdkEndpoint.getServersThreeTwo(
                authHeader = "Bearer ${userSession.accessToken}",
                extraHeaders = apiConfiguration.headers,
                api = sdkConfiguration.vpnApi.serversEndpoint
            )

            val servers = response.servers
                .map {
                    val capacity = it.protocols[0].capacity
                    Server(
                        name = it.name,
                        city = City(
                            name = it.city,
                            country = Country(
                                // The country name is resolved locally from the country code
                                getCountryNameFromCountryCode(sdkConfiguration.clientConfiguration.context, it.countryCode),
                                code = it.countryCode
                            ),
                            latitude = it.latitude,
                            longitude = it.longitude
                        ),
                        ip = it.ipAddress,
                        capacity = capacity,
                        supportsOpenVpn = true,
                        supportsIKEv2 = true,
                        supportsWireGuard = true,
                        maintenanceSchedule = it.scheduledMaintenance?.let { scheduledMaintenance ->
                            MaintenanceSchedule(
                                starts = scheduledMaintenance.start,
                                ends = scheduledMaintenance.end,
                                windowMinutes = scheduledMaintenance.windowInMin
                            )
                        }
                    )
                }


            emit(servers)
        }.catch {
            throw when (it) {
                is UnknownHostException -> {
                    NoInternetConnectionException()
                }

                is HttpException -> {
                    toGatewayException(it)
                }

                else -> {
                    it
                }
            }
        }
    }

    /**
     * Because the when has no else branch, adding an ApiVersion value requires a matching branch
     * here. Latest uses the parent class's request and mapping.
     */
    override fun fetchServerList(
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration
    ): Flow<List<Server>> {
        return when (serversApiVersion) {
            ApiVersion.V3_1 -> getServersThreeOne(userSession, apiConfiguration)
            ApiVersion.V3_2 -> getServersThreeTwo(userSession, apiConfiguration)
            ApiVersion.Latest -> super.fetchServerList(userSession, apiConfiguration)
        }
    }
}
