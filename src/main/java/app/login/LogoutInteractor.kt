/*
 * Contract for running a logout and observing its status as a Flow.
 */
package app.login

import kotlinx.coroutines.flow.Flow

internal interface LogoutInteractorContract {
    fun execute(): Flow<LogoutStatus>
}
