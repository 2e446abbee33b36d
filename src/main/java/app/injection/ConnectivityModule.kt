package app.injection

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import com.velvivia.killswitch.data.VpnPermissionProto
import vpn.permission.VpnPermissionSerializer

/**
 * The store of the kill switch's VPN permission.
 */
class ConnectivityModule {

    fun provideVpnPermission(application: Application): DataStore<VpnPermissionProto> =
        DataStoreFactory.create(serializer = VpnPermissionSerializer) {
            application.dataStoreFile("kill_switch_vpn_permission.pb")
        }
}
