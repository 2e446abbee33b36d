/*
 * Contract for stopping the kill switch, with the outcome reported as a Flow of
 * StopKillSwitchResult.
 */
package app.killswitch.interactor

import kotlinx.coroutines.flow.Flow

interface StopKillSwitchUseCase {
    fun execute(): Flow<StopKillSwitchResult>
}
