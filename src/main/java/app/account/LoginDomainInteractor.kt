/*
 * Declares login as a flow of LoginState values for the given credentials.
 */
package app.account

import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.Flow

interface LoginDomainInteractor {
    fun login(userCredentials: UserCredentials): Flow<LoginState>
}
