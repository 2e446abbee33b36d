/*
 * Contract for streaming the current user account as UserAccountResult values.
 */
package app.interactor.user

import kotlinx.coroutines.flow.Flow

interface UserAccountSource {
    fun execute(): Flow<UserAccountResult>
}
