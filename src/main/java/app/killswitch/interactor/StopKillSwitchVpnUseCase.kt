/*
 * Contract for stopping the kill switch VPN, with the outcome reported as a Flow of
 * StopKillSwitchVpnResult.
 */
package app.killswitch.interactor

import kotlinx.coroutines.flow.Flow

interface StopKillSwitchVpnUseCase {
    fun execute(): Flow<StopKillSwitchVpnResult>
}
