/*
 * Contract for starting and stopping a service, each returning a Flow of Unit.
 */
package service.state

import kotlinx.coroutines.flow.Flow

interface ServiceController {
    fun start(): Flow<Unit>
    fun stop():  Flow<Unit>
}
