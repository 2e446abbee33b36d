/*
 * Fetches the API configuration for an active session as a Flow, and declares the errors that
 * fetch can report.
 */
package vpn.api

import kotlinx.coroutines.flow.Flow
import app.vpn.config.ApiConfiguration
import app.vpn.config.ApiException
import app.vpn.config.AuthState

interface ApiConfigService {
    class ConfigApiError() : ApiException()
    class ConfigFetchError() : ApiException()
    class ConfigException : RuntimeException()
    class ConfigUnavailableException : RuntimeException()

    fun fetchApiConfiguration(userSession: AuthState.ActiveSession): Flow<ApiConfiguration>

    class NoInternetConnectionException : RuntimeException("Not connected to internet or host is not reachable")
    /**
     * Both fields are private, so callers can tell the type but cannot read the code or the
     * reason.
     */
    class ConfigErrorResponse(private val code: Int, private val reason: String? = null) : RuntimeException()
}
