/*
 * Declares a Retrofit service that fetches a server list from a caller-chosen path in two API
 * versions, plus the Moshi models each version decodes into. Both calls take the same inputs and
 * differ only in the fixed X-API-Version header and the shape of the scheduled maintenance field.
 * Every model is marked @Keep so code shrinking leaves the names that Retrofit and Moshi rely on.
 */
package com.velvivia.vpnsdk.compatibility.gateway

import androidx.annotation.Keep
import com.squareup.moshi.Json
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.Path

interface CompabilitySdkEndpoint {
    /**
     * The api path is inserted with encoded = true, so slashes and escapes in it reach the URL
     * unchanged, and simple_type=true is always appended as a query parameter.
     */
    @GET("{api}?simple_type=true")
    @Headers("X-API-Version: 3.1")
    @Keep
    suspend fun getServersThreeOne(
        @Header("Authorization") authHeader: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Path(value = "api", encoded = true) api: String,
    ): GetServersThreeOne.Response

    /**
     * Same request as getServersThreeOne, but the 3.2 reply is read into GetServersThreeTwo, where
     * scheduled_maintenance is an object instead of a number.
     */
    @GET("{api}?simple_type=true")
    @Headers("X-API-Version: 3.2")
    @Keep
    suspend fun getServersThreeTwo(
        @Header("Authorization") authHeader: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Path(value = "api", encoded = true) api: String,
    ): GetServersThreeTwo.Response

    /**
     * Response is what the 3.1 call returns: a list of servers, each carrying its protocol ids and
     * capacities.
     */
    @Keep
    sealed class GetServersThreeOne {

        @Keep
        data class Response(
            val servers: List<ServersResponse>,
        ) : GetServersThreeOne()

        @Keep data class ServersResponse(
            @Json(name = "name") val name: String,
            @Json(name = "pop") val pop: String,
            @Json(name = "ip_address") val ipAddress: String,
            @Json(name = "city") val city: String,
            @Json(name = "country") val countryCode: String,
            @Json(name = "scheduled_maintenance") val scheduledMaintenance: Long?,
            @Json(name = "latitude") val latitude: Double,
            @Json(name = "longitude") val longitude: Double,
            @Json(name = "protocols") val protocols: List<ResponseProtocol>,
        ) : GetServersThreeOne()

        @Keep data class ResponseProtocol(
            @Json(name = "id") val id: Int,
            @Json(name = "capacity") val capacity: Int,
        ) : GetServersThreeOne()
    }

    @Keep
    sealed class GetServersThreeTwo {
        @Keep
        data class Response(
            val servers: List<ServersResponse>,
        ) : GetServersThreeTwo()

        @Keep data class ServersResponse(
            @Json(name = "name") val name: String,
            @Json(name = "pop") val pop: String,
            @Json(name = "ip_address") val ipAddress: String,
            @Json(name = "city") val city: String,
            @Json(name = "country") val countryCode: String,
            @Json(name = "scheduled_maintenance") val scheduledMaintenance: ScheduleMaintenanceResponse?,
            @Json(name = "latitude") val latitude: Double,
            @Json(name = "longitude") val longitude: Double,
            @Json(name = "protocols") val protocols: List<ResponseProtocol>,
        ) : GetServersThreeTwo()

        @Keep data class ResponseProtocol(
            @Json(name = "id") val id: Int,
            @Json(name = "capacity") val capacity: Int,
        ) : GetServersThreeTwo()

        /**
         * Unlike the other models, this does not extend GetServersThreeTwo and appears only inside
         * ServersResponse.
         */
        @Keep data class ScheduleMaintenanceResponse(
            @Json(name = "starts_at") val start: Long,
            @Json(name = "ends_at") val end: Long,
            @Json(name = "warning_window_min") val windowInMin: Int,
        )
    }
}
