/*
 * Declares one operation that turns user credentials into a stream of login results.
 */
package app.login

import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.Flow

interface LoginContract {
    fun execute(userCredentials: UserCredentials): Flow<LoginResult>
}
