/*
 * Defines the closed set of outcomes that token refresh streams. Eleven are stateless singletons.
 * Three data classes carry detail: a service error code with an optional reason, or an optional
 * throwable that separates a login failure from a token-refresh failure.
 */
package app.login

sealed class RefreshResult {
    object Started : RefreshResult()
    object Succeeded : RefreshResult()
    object Refreshing : RefreshResult()
    object Expired : RefreshResult()
    object Revoked : RefreshResult()
    object Unchanged : RefreshResult()
    object Pending : RefreshResult()
    object Finished : RefreshResult()

    data class LoginServiceFailure(
        val code: Int,
        val reason: String?,
    ) : RefreshResult()

    object Cancelled : RefreshResult()
    object TimedOut : RefreshResult()
    object Retried : RefreshResult()

    data class UnableToLoginFailure(
        val throwable: Throwable?,
    ) : RefreshResult()

    /**
     * The throwable is nullable, so a handler cannot count on a cause being present.
     */
    data class UnableToRefreshTokenFailure(
        val throwable: Throwable?,
    ) : RefreshResult()
}
