/*
 * Source of the start and stop actions, each exposed as a Flow of Unit.
 */
package service.state

import kotlinx.coroutines.flow.Flow

interface ServiceActionSource {
    fun startFlow(): Flow<Unit>
    fun stopFlow():  Flow<Unit>
}
