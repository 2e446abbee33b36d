/*
 * Resolves a GeoInfo from an auth token string, with its own set of exceptions.
 */
package vpn.api

import kotlinx.coroutines.flow.Flow
import app.vpn.config.ApiException
import app.vpn.config.GeoInfo

interface AuthTokenService {
    class TokenApiError() : ApiException()
    class TokenFetchError() : ApiException()
    class TokenException : RuntimeException()
    class TokenUnavailableException : RuntimeException()

    fun get(authToken: String): Flow<GeoInfo>

    class NoInternetConnectionException : RuntimeException("Not connected to internet or host is not reachable")

    /**
     * Only reason is public; code stays private to the class.
     */
    class TokenErrorResponse(private val code:Int, val reason: String? = null) : RuntimeException()
}
