package app.repository

import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.Flow

/**
 * Keeps the user's VPN credentials.
 */
interface CredentialsRepository {
    fun save(userCredentials: UserCredentials): Flow<Unit>

    fun clear(): Flow<Unit>

    fun get(): Flow<UserCredentials>
}
