package app.injection

import androidx.datastore.core.DataStore
import com.velvivia.killswitch.data.VpnPermissionProto
import repository.VpnPermissionRepository
import vpnpermission.DataStoreVpnPermissionRepository

/**
 * The kill switch's VPN permission repository.
 */
class ClientModule {

    fun provideClient(permission: DataStore<VpnPermissionProto>): VpnPermissionRepository =
        DataStoreVpnPermissionRepository(permission)
}
