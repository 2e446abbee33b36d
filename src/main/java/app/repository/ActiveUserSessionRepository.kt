package app.repository

import app.vpn.config.AuthState
import app.vpn.config.UserAccount
import kotlinx.coroutines.flow.Flow

/**
 * Keeps the signed-in user's VPN session (tokens, account, VPN credentials).
 */
interface ActiveUserSessionRepository {
    /** The stored session's account; emits nothing while no session is stored. */
    fun getUserAccount(): Flow<UserAccount>

    fun save(activeUserSession: AuthState.ActiveSession): Flow<Unit>

    fun clear(): Flow<Unit>

    /** The stored session; emits nothing while no session is stored. */
    fun get(): Flow<AuthState.ActiveSession>
}
