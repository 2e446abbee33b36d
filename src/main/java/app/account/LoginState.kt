/*
 * Lists the login states: eight stages without data, as singletons, and two failures carrying
 * either a service code with an optional reason or an optional throwable.
 */
package app.account

sealed class LoginState {
    object IdleState : LoginState()
    object LoadingState : LoginState()
    object CancelledState : LoginState()
    object PendingState : LoginState()
    object ReadyState : LoginState()
    object VerifyingState : LoginState()
    object StartedState : LoginState()
    object CompletedState : LoginState()

    data class LoginServiceFailure(val code: Int, val reason: String?) : LoginState()
    data class UnableToLoginFailure(val throwable: Throwable?) : LoginState()
}
