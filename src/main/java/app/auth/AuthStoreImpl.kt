package app.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import vpn.api.VpnStateService2

/**
 * Each state the gateway reports becomes Loaded; an error ends the flow with one Failed.
 */
class AuthStoreImpl(
    private val externalVpnStateGateway: VpnStateService2
) : AuthStore {
    override fun observe(): Flow<AuthStoreState> =
        externalVpnStateGateway.getVpnState()
            .map<_, AuthStoreState> { AuthStoreState.Loaded(it) }
            .catch { emit(AuthStoreState.Failed(it)) }
}
