package session

import app.killswitch.interactor.KillSwitchStateUseCase
import app.killswitch.interactor.StopKillSwitchVpnUseCase
import app.killswitch.interactor.VpnConnector
import repository.VpnPermissionRepository

/**
 * What the kill switch component hands the one who drives the kill switch (see
 * [SessionMembersInjector]).
 */
interface SessionHost {
    var vpnPermissionRepository: VpnPermissionRepository
    var killSwitchStateUseCase: KillSwitchStateUseCase
    var vpnConnector: VpnConnector
    var stopKillSwitchVpnUseCase: StopKillSwitchVpnUseCase
}
