/*
 * States a logout can report; the failure variant carries its optional cause.
 */
package app.login

sealed class LogoutStatus {

    object Idle : LogoutStatus()
    object Loading : LogoutStatus()
    object Success : LogoutStatus()

    data class UnableToLogoutFailure(val throwable: Throwable?) : LogoutStatus()
}
