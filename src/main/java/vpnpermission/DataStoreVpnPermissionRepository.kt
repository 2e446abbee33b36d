/*
 * Stores and reads the VPN permission grant as one protobuf record in DataStore, converting
 * between ConnectivityStatus and VpnPermissionProto.
 */
package vpnpermission

import androidx.datastore.core.DataStore
import com.velvivia.killswitch.data.VpnPermissionProto
import repository.VpnPermissionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import model.ConnectivityStatus

/**
 * The DataStore implementation of [VpnPermissionRepository].
 */
class DataStoreVpnPermissionRepository(private val vpnPermissionDataStore: DataStore<VpnPermissionProto>) :
    VpnPermissionRepository {

    /**
     * Cold flow: the write happens only when collected, Unit is emitted after updateData finishes,
     * and toBuilder keeps other proto fields.
     */
    override fun save(vpnPermission: ConnectivityStatus) = flow {
        vpnPermissionDataStore.updateData { it.toBuilder().setGranted(vpnPermission.granted).build() }
        emit(Unit)
    }

    override fun get(): Flow<ConnectivityStatus> =
        flow {
            // Takes one snapshot and completes, so later changes are not emitted.
            emit(vpnPermissionDataStore.data.first())
        }.map { vpnPermissionProto ->
            ConnectivityStatus(vpnPermissionProto.granted)
        }
}
