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

    /** One store per file, as DataStore allows only one active store on a file in a process. */
    fun provideVpnPermission(application: Application): DataStore<VpnPermissionProto> {
        val file = application.dataStoreFile("kill_switch_vpn_permission.pb")
        return synchronized(stores) {
            stores.getOrPut(file.absolutePath) {
                DataStoreFactory.create(serializer = VpnPermissionSerializer) { file }
            }
        }
    }

    private companion object {
        val stores = mutableMapOf<String, DataStore<VpnPermissionProto>>()
    }
}
