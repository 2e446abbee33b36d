/*
 * Wraps another AccountService and changes only applyApiConfiguration. When disableLogoutEndpoint
 * is true, that method logs and returns a successful single-Unit flow without calling the wrapped
 * service. The other five methods forward their arguments unchanged to the wrapped gateway and
 * return its flows as they are.
 */
package vpn.compatibility

import app.vpn.config.AccountMetadata
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthState
import app.vpn.config.DeviceUniqueId
import app.vpn.config.UserAccount
import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import logging.AppLogger as SdkLogger
import vpn.api.AccountService

class CompatibilityAccountGateway(
    private val originalAccountGateway: AccountService,
    private val disableLogoutEndpoint: Boolean,
    private val disableCreateAccount: Boolean
) : AccountService {

    /**
     * The wrapped service is reached only when disableLogoutEndpoint is false; otherwise no
     * request is made.
     */
    override fun applyApiConfiguration(accessToken: String, apiConfiguration: ApiConfiguration?): Flow<Unit> {
        if (disableLogoutEndpoint) {
            SdkLogger.log("Compatibility: Logout endpoint disabled")
            // Emits exactly one Unit and completes, so collectors see the same outcome as a
            // successful call.
            return flowOf(Unit)
        }

        // Passes a null apiConfiguration through as is.
        return originalAccountGateway.applyApiConfiguration(accessToken, apiConfiguration)
    }

    override fun applyAccountMetadata(
        accessToken: String,
        accountMetadata: AccountMetadata
    ): Flow<Unit> = originalAccountGateway.applyAccountMetadata(accessToken, accountMetadata)

    override fun loginWithCredentials(
        userCredentials: UserCredentials,
        deviceUniqueId: DeviceUniqueId
    ): Flow<AuthState.ActiveSession> = originalAccountGateway.loginWithCredentials(userCredentials, deviceUniqueId)

    override fun refreshSession(
        accessToken: String,
        refreshToken: String
    ): Flow<AuthState.ActiveSession> = originalAccountGateway.refreshSession(accessToken, refreshToken)

    /**
     * Forwarded unchanged; errors come from the wrapped gateway's flow.
     */
    override fun getAccountInfo(accessToken: String): Flow<UserAccount> = originalAccountGateway.getAccountInfo(accessToken)

    override fun validateSession(
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration
    ): Flow<AuthState.ActiveSession> = originalAccountGateway.validateSession(userSession, apiConfiguration)
}
