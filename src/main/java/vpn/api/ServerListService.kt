/*
 * Fetches the server list for an active session and API configuration, delivering it as one list
 * of servers in a Flow.
 */
package vpn.api

import kotlinx.coroutines.flow.Flow
import app.vpn.config.ApiConfiguration
import app.vpn.config.ApiException
import app.vpn.config.AuthState
import app.vpn.config.Location2

interface ServerListService {
    class ServerApiError() : ApiException()
    class ServerFetchError() : ApiException()
    class ServerException : RuntimeException()
    class ServerUnavailableException : RuntimeException()
    class AccessForbiddenException : RuntimeException()

    fun fetchServerList(
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration
    ): Flow<List<Location2.Server>>

    class NoInternetConnectionException : RuntimeException("Not connected to internet or host is not reachable")

    /**
     * Both code and reason are private, so callers can only match on the type.
     */
    class ServerErrorResponse(private val code: Int, private val reason: String? = null) : RuntimeException()
}
