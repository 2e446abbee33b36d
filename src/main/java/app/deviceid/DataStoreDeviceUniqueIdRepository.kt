/*
 * Keeps one device unique id in a proto DataStore; save, clear and get return cold flows, so
 * nothing is read or written until a collector subscribes.
 */
package app.deviceid

import androidx.datastore.core.DataStore
import app.vpn.config.DeviceUniqueId
import app.repository.DeviceUniqueIdRepository
import com.velvivia.vpnsdk.data.DeviceUniqueIdProto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class DataStoreDeviceUniqueIdRepository(
    private val uniqueIdStore: DataStore<DeviceUniqueIdProto>
) : DeviceUniqueIdRepository {

    override fun save(deviceUniqueId: DeviceUniqueId): Flow<Unit> = flow {
        uniqueIdStore.updateData { proto ->
            proto.toBuilder()
                .setUniqueId(deviceUniqueId.uniqueId)
                .build()
        }
        // Emitted only after updateData finishes, so collectors see Unit once the write is done.
        emit(Unit)
    }

    override fun clear(): Flow<Unit> = flow {
        // Resetting the proto leaves the id empty, so get() then completes without emitting.
        uniqueIdStore.updateData { proto ->
            proto.toBuilder().clear().build()
        }
        emit(Unit)
    }

    // Reads the stored value once and emits it only when the id is not blank.
    override fun get(): Flow<DeviceUniqueId> =
        flow { emit(uniqueIdStore.data.first()) }
            .filter { it.uniqueId.isNotBlank() }
            .map { DeviceUniqueId(it.uniqueId) }
}
