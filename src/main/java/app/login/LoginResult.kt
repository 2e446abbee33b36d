/*
 * Defines the closed set of login outcomes: eight stateless singletons and two failure types, one
 * carrying a service code with optional reason, the other an optional throwable.
 */
package app.login

sealed class LoginResult {
    object Initiated : LoginResult()
    object Authenticated : LoginResult()
    object Disconnected : LoginResult()
    object Blocked : LoginResult()
    object Expired : LoginResult()

    data class LoginServiceFailure(
        val code: Int,
        val reason: String?,
    ) : LoginResult()

    object Unauthorized : LoginResult()
    object Failed : LoginResult()
    object Completed : LoginResult()

    data class UnableToLoginFailure(
        val throwable: Throwable?,
    ) : LoginResult()
}
