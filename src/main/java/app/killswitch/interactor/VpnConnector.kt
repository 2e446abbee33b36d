/*
 * Contract for a KillSwitchState2 flow, implemented by GetKillSwitchStateInteractor.
 */
package app.killswitch.interactor

import kotlinx.coroutines.flow.Flow

interface VpnConnector {

    fun execute(): Flow<KillSwitchState2>
}
