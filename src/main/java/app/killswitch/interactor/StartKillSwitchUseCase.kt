/*
 * Contract whose single execute method yields StartKillSwitchState outcomes as a Flow.
 */
package app.killswitch.interactor

import kotlinx.coroutines.flow.Flow

interface StartKillSwitchUseCase {

    fun execute(): Flow<StartKillSwitchState>
}
