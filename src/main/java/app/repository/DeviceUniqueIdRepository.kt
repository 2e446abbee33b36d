package app.repository

import app.vpn.config.DeviceUniqueId
import kotlinx.coroutines.flow.Flow

/**
 * Keeps the device's unique id once it was made.
 */
interface DeviceUniqueIdRepository {
    fun save(deviceUniqueId: DeviceUniqueId): Flow<Unit>

    fun clear(): Flow<Unit>

    /** The stored id; emits nothing while none is stored. */
    fun get(): Flow<DeviceUniqueId>
}
