package app.auth

import kotlinx.coroutines.flow.Flow

/**
 * The VPN state as the VPN connection listens to it (AuthStoreImpl over the state gateway).
 */
interface AuthStore {
    fun observe(): Flow<AuthStoreState>
}
