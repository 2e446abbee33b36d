/*
 * Wraps an ApiConfigService and can switch off configuration fetching. When the flag is set,
 * fetchApiConfiguration returns an empty flow and never calls the wrapped gateway.
 */
package vpn.compatibility

import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import vpn.api.ApiConfigService

class CompatibilityApiConfigurationGateway(
    private val originalGateway: ApiConfigService,
    private val disableApiConfigurationFetch: Boolean
) : ApiConfigService {

    override fun fetchApiConfiguration(userSession: AuthState.ActiveSession): Flow<ApiConfiguration> {
        return if (disableApiConfigurationFetch) {
            // Completes without emitting, so collectors receive no ApiConfiguration and no error.
            emptyFlow()
        } else {
            originalGateway.fetchApiConfiguration(userSession)
        }
    }
}
