/*
 * Exposes the user account as a Flow of AccountResult states for observers.
 */
package app.account

import kotlinx.coroutines.flow.Flow

interface UserAccountProvider {

    fun observeAccount(): Flow<AccountResult>
}
