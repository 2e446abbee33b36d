package app.injection

import app.killswitch.control.KillSwitchManager
import app.killswitch.monitor.NetworkMonitorController
import service.state.ServiceActionSource
import service.state.StatusFlowProvider
import service.state.StatusStore

/**
 * The network monitor's kill switch manager.
 */
class AppModule {

    fun provideKillSwitchManager(
        connectivityObserver: StatusFlowProvider,
        preferenceStore: ServiceActionSource,
        settings: StatusStore
    ): KillSwitchManager = NetworkMonitorController(connectivityObserver, preferenceStore, settings)
}
