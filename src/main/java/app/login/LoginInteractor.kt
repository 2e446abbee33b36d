/*
 * Converts the domain login state stream into LoginResult values. Each domain state becomes an
 * inner flow through flatMapLatest, and a newer state cancels any inner flow still running. Most
 * states yield one fixed result, but the started state switches to observing the
 * configuration-update source.
 */
package app.login

import app.account.LoginDomainInteractor
import app.account.LoginState
import app.account.UpdateResultSource
import app.flow.asFlow
import app.flow.catchOrEmpty
import logging.AppLogger
import app.vpn.config.UserCredentials
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

class LoginInteractor(
    private val loginDomainInteractor: LoginDomainInteractor,
    private val updateExternalConfigurationDomainContract: UpdateResultSource,
) : LoginContract {

    /**
     * The when is used as a value and has no else branch, so it must cover every LoginState case.
     * A new state won't compile until it gets a branch here.
     */
    override fun execute(userCredentials: UserCredentials): Flow<LoginResult> =
        loginDomainInteractor.login(userCredentials).flatMapLatest { state ->
            when (state) {
                LoginState.IdleState -> LoginResult.Initiated.asFlow()
                LoginState.LoadingState -> LoginResult.Authenticated.asFlow()
                LoginState.ReadyState -> LoginResult.Expired.asFlow()
                LoginState.VerifyingState -> LoginResult.Unauthorized.asFlow()
                // This is the only branch that can emit more than once. Each value from observe()
                // becomes Failed, and the stream runs until observe() ends or the next login state
                // cancels it.
                LoginState.StartedState -> updateExternalConfigurationDomainContract
                    .observe()
                    .map { LoginResult.Failed }
                    .catchOrEmpty { cause ->
                        AppLogger.log("Unable to fetch configuration.")
                        // The cause is not logged, only a fixed message. The error reaches callers
                        // as one more Failed result.
                        emit(LoginResult.Failed)
                    }
                LoginState.CompletedState -> LoginResult.Completed.asFlow()
                is LoginState.LoginServiceFailure -> {
                    // Copies the service code and the nullable reason from the domain failure
                    // field for field.
                    LoginResult.LoginServiceFailure(state.code, state.reason).asFlow()
                }
                is LoginState.UnableToLoginFailure ->
                    LoginResult.UnableToLoginFailure(state.throwable).asFlow()
                LoginState.PendingState -> LoginResult.Blocked.asFlow()
                LoginState.CancelledState -> LoginResult.Disconnected.asFlow()
            }
        }
}
