/*
 * Declares the Retrofit HTTP calls of the SDK's account and VPN backend, along with the
 * Moshi-mapped bodies they send and receive. Each call is a suspend function whose relative path
 * comes from the caller through the encoded {api} placeholder, so the route is chosen at runtime
 * rather than fixed here. Every call sends the fixed X-API-Version header of 3.3, and login is the
 * only call that takes no Authorization argument. The nested sealed classes group each call's
 * request and response types, and the companion holds numeric error codes the API reports.
 */
package com.velvivia.vpnsdk.data.gateway.retrofit

import androidx.annotation.Keep
import com.squareup.moshi.Json
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

@Keep
interface SdkEndpoint {

    // Error codes reported by the API
    companion object ApiErrorCodes {
        const val invalidToken = 1001
        const val invalidFields = 1002
        const val invalidVpnCredentials = 1002
        const val noServersFound = 1003
        const val noServersFoundForMultihop = 1004
        const val invalidRefreshToken = 1101
        const val expiredRefreshToken = 1102
        const val tooManyRequests = 1099
        const val expiredAccessToken = 1105
        const val unverifiedAccount = 1201
        const val inactiveAccount = 1202
        const val wireGuardNotAvailable = 1203
    }

    /**
     * With encoded = true Retrofit inserts api without percent-encoding, so api = "a/b" yields the
     * path a/b rather than a%2Fb, and callers must pass an already valid path. Because this
     * suspend function returns the body type, a non-2xx reply is thrown as retrofit2.HttpException
     * instead of being returned.
     */
    @POST("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun fetchIkev2TokenCredentials(
        @Path(value = "api", encoded = true) api: String,
        @Header("Authorization") authHeader: String,
        @Body request: FetchIkev2TokenCredentials.Request
    ): FetchIkev2TokenCredentials.Response

    /**
     * Each entry of extraHeaders becomes its own request header, added beside Authorization and
     * the fixed version header. An empty map adds nothing.
     */
    @POST("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun fetchOpenVpnMultihopConfig(
        @Path(value = "api", encoded = true) api: String,
        @Header("Authorization") authHeader: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Body request: FetchOpenVpnMultihopConfig.Request
    ): FetchOpenVpnMultihopConfig.Response

    @POST("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun fetchWireGuardMultihopConfig(
        @Path(value = "api", encoded = true) api: String,
        @Header("Authorization") authHeader: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Body request: FetchWireGuardMultihopConfig.Request
    ): FetchWireGuardMultihopConfig.Response

    /**
     * Retrofit binds parameters by annotation, not by position. So authHeader coming first here
     * and second elsewhere changes nothing on the wire, but it does matter to Kotlin callers that
     * pass arguments positionally.
     */
    @GET("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun getAccountMetadata(
        @Header("Authorization") authHeader: String,
        @Path(value = "api", encoded = true) api: String
    ): GetAccountMetadataApi.Response

    @GET("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun getConfiguration(
        @Header("Authorization") authHeader: String,
        @Path(value = "api", encoded = true) api: String
    ): GetConfigApi.Response

    @GET("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun getGeolocation(
        @Path(value = "api", encoded = true) api: String,
        @Header("Authorization") authHeader: String
    ): GeoLocation.Response

    /**
     * The query is fixed in the template, so api = "x" requests x?simple_type=true. A query
     * already inside api would end up followed by a second question mark.
     */
    @GET("{api}?simple_type=true")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun getServer(
        @Header("Authorization") authHeader: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Path(value = "api", encoded = true) api: String
    ): GetServersApi.Response

    /**
     * Credentials travel in the JSON body instead of an Authorization header.
     */
    @POST("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun login(
        @Path(value = "api", encoded = true) api: String, @Body loginApiRequest: LoginApi.Request
    ) : LoginApi.Response

    @POST("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun logout(
        @Header("Authorization") authHeader: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Path(value = "api", encoded = true) api: String
    ): LogoutApi.Response

    @PUT("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun putAccountMetadata(
        @Header("Authorization") authHeader: String,
        @Path(value = "api", encoded = true) api: String,
        @Body putAccountMetadataRequest: PutAccountMetadataApi.Request
    ): PutAccountMetadataApi.Response

    /**
     * The reply is decoded as LoginApi.Response, so a refresh yields the same fields as a login,
     * including a new access and refresh token pair.
     */
    @POST("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun refreshToken(
        @Header("Authorization") authHeader: String,
        @HeaderMap extraHeaders: Map<String, String>,
        @Path(value = "api", encoded = true)
        api: String,
        @Body refreshTokenRequest: RefreshTokenApi.Request
    ): LoginApi.Response

    @POST("{api}")
    @Headers("X-API-Version: 3.3")
    @Keep
    suspend fun verifyLogin(
        @Path(value = "api", encoded = true) api: String,
        @Header("Authorization") authHeader: String
    ): VerifyLogin.Response

    /**
     * Here and below, the sealed classes act as namespaces: each call names a concrete nested data
     * class, never the sealed parent.
     */
    @Keep
    sealed class GeoLocation {
        @Keep
        data class Response(
            @Json(name = "ip") var ip: String,
            @Json(name = "location") val location: LocationResponse
        ) : GeoLocation()

        @Keep
        data class LocationResponse(
            @Json(name = "latitude") val latitude: Double,
            @Json(name = "longitude") val longitude: Double,
            @Json(name = "country_code") val countryCode: String,
            @Json(name = "country") val country: String,
            @Json(name = "city") val city: String,
            @Json(name = "region") val region: String,
            @Json(name = "region_code") val regionCode: String
        )
    }

    @Keep
    sealed class GetConfigApi {
        @Keep
        data class Response(
            @Json(name = "vanity") val vanity: String,
            @Json(name = "dns") val dns: List<ResponseDns>,
            @Json(name = "additionalApiHeaders") val additionalHeaders: List<ResponseHeader>
        ) : GetServersApi()

        @Keep
        data class ResponseHeader(
            @Json(name = "headerName") val headerName: String,
            @Json(name = "headerValue") val headerValue: String
        )

        @Keep
        data class ResponseDns(
            @Json(name = "dnsName") val dnsName: String,
            @Json(name = "dnsValue") val dnsValue: List<String>
        )
    }

    @Keep
    sealed class LoginApi {
        @Keep
        data class Response(
            @Json(name = "access_token") val accessToken: String,
            @Json(name = "refresh_token") val refreshToken: String,
            @Json(name = "account_type") val accountType: Int,
            @Json(name = "account_status") val accountStatus: Int?,
            @Json(name = "access_expire_epoch") val accessExpireEpoch: Long,
            @Json(name = "sub_end_epoch") val subEndEpoch: Long,
            @Json(name = "email") val email: String,
            @Json(name = "auth")
            val loginResponseAuth: LoginResponseAuth?,
            @Json(name = "braze_id")
            val brazeId: String?
        ) : LoginApi()

        @Keep
        data class LoginResponseAuth(
            @Json(name = "username") val username: String,
            @Json(name = "password") val password: String
        )

        /**
         * No call in this interface returns this type. An error body has to be decoded into it
         * separately, and its code is then compared with the companion constants.
         */
        @Keep
        data class ErrorResponse(
            @Json(name = "code") val code: Int,
            @Json(name = "reason") val reason: String
        ) : LoginApi()

        @Keep
        data class Request(
            @Json(name = "username") val username: String,
            @Json(name = "password") val password: String,
            @Json(name = "api_key") val apiKey: String,
            @Json(name = "uuid") val uuid: String,
            @Json(name = "client") val client: String,
            @Json(name = "os") val os: String
        ) : LoginApi()
    }

    @Keep
    sealed class VerifyLogin {
        @Keep
        data class Response(
            @Json(name = "access_expire_epoch") val accessExpireEpoch: Long,
            @Json(name = "email") val email: String,
            @Json(name = "account_type") val accountType: Int,
            @Json(name = "sub_end_epoch") val subEndEpoch: Long,
            @Json(name = "is_authorized") val isAuthorized: Int
        )
    }

    @Keep
    sealed class LogoutApi {
        @Keep
        data class Response(@Json(name = "status") val status: String) : LoginApi()
    }

    @Keep
    sealed class RefreshTokenApi {
        /**
         * The body carries both the current refresh token and access token, together with the api
         * key and client details.
         */
        @Keep
        data class Request(
            @Json(name = "client") val client: String,
            @Json(name = "os") val os: String,
            @Json(name = "refresh_token") val refreshToken: String,
            @Json(name = "access_token") val accessToken: String,
            @Json(name = "api_key") val apiKey: String
        ) : RefreshTokenApi()
    }

    @Keep
    sealed class GetServersApi {
        @Keep
        data class Response(
            val servers: List<ServersResponse>
        ) : GetServersApi()

        @Keep
        data class ServersResponse(
            @Json(name = "name") val name: String,
            @Json(name = "pop") val pop: String,
            @Json(name = "ip_address") val ipAddress: String,
            @Json(name = "city") val city: String,
            @Json(name = "country") val countryCode: String,
            @Json(name = "scheduled_maintenance") val scheduledMaintenance: ScheduleMaintenanceResponse?,
            @Json(name = "latitude") val latitude: Double,
            @Json(name = "longitude") val longitude: Double,
            @Json(name = "capacity") val capacity: Int
        ) : GetServersApi()

        @Keep
        data class ScheduleMaintenanceResponse(
            @Json(name = "starts_at") val start: Long,
            @Json(name = "ends_at") val end: Long,
            @Json(name = "warning_window_min") val windowInMin: Int
        )
    }

    @Keep
    sealed class GetAccountMetadataApi {
        @Keep
        data class Response(
            @Json(name = "metadata") val metadata: Map<String, String>
        ) : GetAccountMetadataApi()

        @Keep
        data class ErrorResponse(
            @Json(name = "code") val code: Int,
            @Json(name = "reason") val reason: String
        ) : GetAccountMetadataApi()
    }

    @Keep
    sealed class PutAccountMetadataApi {
        @Keep
        data class Response(
            @Json(name = "metadata") val metadata: Map<String, String>
        ) : PutAccountMetadataApi()

        @Keep
        data class ErrorResponse(
            @Json(name = "code") val code: Int,
            @Json(name = "reason") val reason: String
        ) : PutAccountMetadataApi()

        /**
         * The request sends the same map shape that Response returns, with string keys mapped to
         * string values.
         */
        @Keep
        data class Request(
            @Json(name = "metadata") val metadata: Map<String, String>
        ) : PutAccountMetadataApi()
    }

    /**
     * RequestCity is declared separately here and in FetchWireGuardMultihopConfig. The two have
     * identical fields but are distinct types, so one cannot be passed where the other is
     * expected.
     */
    sealed class FetchOpenVpnMultihopConfig {
        @Keep
        data class Request(
            @Json(name = "entry") val entry: RequestCity,
            @Json(name = "exit") val exit: RequestCity,
            @Json(name = "protocol") val protocol: String
        ) : FetchOpenVpnMultihopConfig()

        @Keep
        data class RequestCity(
            @Json(name = "country") val country: String,
            @Json(name = "city") val city: String
        )

        @Keep
        data class Response(
            @Json(name = "entry_server") val entryServerName: String,
            @Json(name = "exit_server") val exitServerName: String,
            @Json(name = "port") val port: Int
        ) : FetchOpenVpnMultihopConfig()
    }

    sealed class FetchWireGuardMultihopConfig {
        @Keep
        data class Request(
            @Json(name = "entry") val entry: RequestCity,
            @Json(name = "exit") val exit: RequestCity,
            @Json(name = "protocol") val protocol: String,
            @Json(name = "wireguard") val wireGuard: RequestWireGuard
        ) : FetchWireGuardMultihopConfig()

        @Keep
        data class RequestCity(
            @Json(name = "country") val country: String,
            @Json(name = "city") val city: String
        )

        /**
         * Serialized under the lowercase keys allowlan, publickey and uuid inside the wireguard
         * object of the request.
         */
        @Keep
        data class RequestWireGuard(
            @Json(name = "allowlan") val allowLan: Boolean,
            @Json(name = "publickey") val publicKey: String,
            @Json(name = "uuid") val uuid: String
        )

        @Keep
        data class Response(
            @Json(name = "entry_server") val entryServerName: String,
            @Json(name = "exit_server") val exitServerName: String,
            @Json(name = "port") val port: Int,
            @Json(name = "wireguard") val wireGuardConfig: WireGuardEndpoint.FetchWireGuardConf.Response
        ) : FetchWireGuardMultihopConfig()
    }

    /**
     * Unlike most groups, Request and Response here do not extend their sealed class; it only
     * serves to name them.
     */
    @Keep
    sealed class FetchIkev2TokenCredentials {
        @Keep
        data class Request(
            @Json(name = "server") val serverName: String
        )

        @Keep
        data class Response(
            @Json(name = "Username") val username: String,
            @Json(name = "Password") val password: String
        )
    }
}
