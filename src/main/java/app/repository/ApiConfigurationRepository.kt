package app.repository

import app.vpn.config.ApiConfiguration
import kotlinx.coroutines.flow.Flow

/**
 * Keeps the configuration the VPN API sent (vanity, DNS, extra headers).
 */
interface ApiConfigurationRepository {
    fun save(apiConfiguration: ApiConfiguration): Flow<Unit>

    /** The stored configuration, or null when none was stored yet. */
    fun get(): Flow<ApiConfiguration?>
}
