package app.injection

import app.killswitch.interactor.GetKillSwitchStateInteractor
import app.killswitch.interactor.KillSwitchStateUseCase
import app.killswitch.interactor.StartKillSwitchInteractor
import app.killswitch.interactor.StartKillSwitchUseCase
import app.killswitch.interactor.StopKillSwitchInteractor
import app.killswitch.interactor.StopKillSwitchUseCase
import app.killswitch.interactor.StopKillSwitchVpnInteractor
import app.killswitch.interactor.StopKillSwitchVpnUseCase
import app.killswitch.interactor.ToggleKillSwitchInteractor
import app.killswitch.interactor.VpnConnector
import repository.VpnPermissionRepository
import service.state.ServiceActionSource
import service.state.ServiceController
import service.state.StatusStore

/**
 * The kill switch's use cases.
 */
class NetworkModule {

    fun provideTunnel(
        storage: ServiceController,
        vpnPermissionRepository: VpnPermissionRepository
    ): StartKillSwitchUseCase = StartKillSwitchInteractor(storage, vpnPermissionRepository)

    fun provideRoute(storage: ServiceController): StopKillSwitchUseCase = StopKillSwitchInteractor(storage)

    fun provideFirewall(
        tunnel: StartKillSwitchUseCase,
        route: StopKillSwitchUseCase,
        settings: StatusStore
    ): KillSwitchStateUseCase = ToggleKillSwitchInteractor(tunnel, route, settings)

    fun provideVpnConnector(settings: StatusStore): VpnConnector = GetKillSwitchStateInteractor(settings)

    fun provideDns(preference: ServiceActionSource): StopKillSwitchVpnUseCase =
        StopKillSwitchVpnInteractor(preference)
}
