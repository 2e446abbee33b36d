package com.velvivia.vpnsdk.compatibility.gateway.retrofit

import androidx.annotation.Keep
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * The legacy IP geolocation request of older API versions: no bearer token, the partner's client
 * id and secret and a request uuid instead. The answer has the shape of the current ipgeo call.
 */
@Keep
interface GeoLocationCompatibilityEndpoint {

    @GET("ipgeo")
    @Headers("X-API-Version: 3.1")
    @Keep
    suspend fun get(
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String,
        @Query("uuid") uuid: String
    ): SdkEndpoint.GeoLocation.Response
}
