package app.injection

import android.content.Context
import android.net.ConnectivityManager
import app.killswitch.gateway.KillSwitchStateHolder
import app.killswitch.gateway.SystemConnectivityGateway
import app.killswitch.gateway.SystemConnectivityMonitorGateway
import app.killswitch.gateway.SystemKillSwitchGateway
import service.state.ServiceActionSource
import service.state.ServiceController
import service.state.StatusFlowProvider
import service.state.StatusStore

/**
 * The kill switch's gateways: the network monitor service, the kill switch service, the
 * connectivity events and the state store.
 */
class StorageModule {

    fun provideStorage(context: Context): ServiceController = SystemConnectivityMonitorGateway(context)

    fun providePreferenceStore(context: Context): ServiceActionSource = SystemKillSwitchGateway(context)

    fun provideNetworkMonitor(connectivityManager: ConnectivityManager): StatusFlowProvider =
        SystemConnectivityGateway(connectivityManager)

    fun provideSettings(): StatusStore = KillSwitchStateHolder()
}
