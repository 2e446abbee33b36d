/*
 * Contract for observing kill switch state changes as a Flow of KillSwitchState values.
 */
package app.killswitch.interactor

import kotlinx.coroutines.flow.Flow

interface KillSwitchStateUseCase {
    fun observe(): Flow<KillSwitchState>
}
