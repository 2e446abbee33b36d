/*
 * Contract for an action run by execute, which returns a Flow of DisconnectStatus values.
 */
package app.connect.result

import kotlinx.coroutines.flow.Flow

interface EventBus {

    fun execute(): Flow<DisconnectStatus>

}
