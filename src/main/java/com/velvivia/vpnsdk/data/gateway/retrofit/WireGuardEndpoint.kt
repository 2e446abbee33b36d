/*
 * Defines a Retrofit interface with two overloads that POST to a path supplied by the caller. One
 * overload authenticates with an Authorization header and the other carries credentials in the
 * request body. Both send a fixed API-version header plus any extra headers, and Moshi decodes the
 * JSON reply into the nested Response types.
 */
package com.velvivia.vpnsdk.data.gateway.retrofit

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

import androidx.annotation.Keep

import com.squareup.moshi.Json

@Keep
interface WireGuardEndpoint {

    /**
     * With encoded = true, the path value is inserted as written rather than percent-escaped, so
     * it can hold slashes or a query string.
     */
    @Keep
    @Headers("X-API-Version: 3.3")
    @POST("{api}")
    suspend fun fetchWireGuardConf(
        @Path("api", encoded = true) apiKey: String,
        @Header("Authorization") authHeader: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Body request: FetchWireGuardConf.BearerRequest
    ): FetchWireGuardConf.Response
    
    /**
     * This overload has no Authorization header, and the type of the request body decides which
     * overload is called.
     */
    @Keep
    @Headers("X-API-Version: 3.3")
    @POST("{api}")
    suspend fun fetchWireGuardConf(
        @Path("api", encoded = true) api: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Body request: FetchWireGuardConf.CredentialsRequest
    ): FetchWireGuardConf.Response

    @Keep
    sealed class FetchWireGuardConf {

        /**
         * Holds a numeric error code and its reason text.
         */
        @Keep
        data class ErrorResponse(
            @Json(name = "code") val code: Int,
            @Json(name = "reason") val reason: String
        ) : FetchWireGuardConf()

        /**
         * settings may be null, but config is declared non-null.
         */
        @Keep
        data class Response(
            @Json(name = "settings") val settings: ResponseSettings?,
            @Json(name = "config") val config: ResponseConfig,
        ) : FetchWireGuardConf()

        @Keep
        data class ResponseSettings(
            @Json(name = "port_start") val portStart: Int,
            @Json(name = "port_end") val portEnd: Int,
        )

        /**
         * interface needs backticks because it is a Kotlin keyword.
         */
        @Keep
        data class ResponseConfig(
            @Json(name = "Interface") val `interface`: ResponseInterface,
            @Json(name = "Peer") val peer: ResponsePeer,
        )

        @Keep
        data class ResponseInterface(
            @Json(name = "DNS") val dns: List<String>,
            @Json(name = "Address") val address: String,
        )

        @Keep
        data class ResponsePeer(
            @Json(name = "AllowedIPs") val allowedIps: List<String>,
            @Json(name = "Endpoint") val endpoint: String,
            @Json(name = "PublicKey") val publicKey: String,
        )

        /**
         * The JSON key is "server" even though the property is named servers.
         */
        @Keep
        data class BearerRequest(
            @Json(name = "server") val servers: String,
            @Json(name = "publickey") val publicKey: String,
            @Json(name = "uuid") val uuid: String,
        ) : FetchWireGuardConf()

        /**
         * The UUID key is uppercase here but lowercase in BearerRequest, and keys are matched
         * exactly.
         */
        @Keep
        data class CredentialsRequest(
            @Json(name = "aiouser") val aiouser: String,
            @Json(name = "aiopass") val aiopass: String,
            @Json(name = "server") val server: String,
            @Json(name = "publickey") val publickey: String,
            @Json(name = "apikey") val apikey: String,
            @Json(name = "UUID") val uuid: String,
        ) : FetchWireGuardConf()
    }
}
