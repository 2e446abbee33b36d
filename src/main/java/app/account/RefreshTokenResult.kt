/*
 * Lists the outcomes a token refresh can report. Most are stateless objects. The exceptions are a
 * service failure carrying a code and an optional reason, and a failure wrapping an optional
 * throwable.
 */
package app.account

sealed class RefreshTokenResult {

    object RefreshTokenSuccess : RefreshTokenResult()

    object RefreshTokenNotNeeded : RefreshTokenResult()

    object RefreshTokenPending : RefreshTokenResult()

    object RefreshTokenCancelled : RefreshTokenResult()

    object RefreshTokenExpired : RefreshTokenResult()

    object RefreshTokenUnauthorized : RefreshTokenResult()

    object RefreshTokenNetworkError : RefreshTokenResult()

    object RefreshTokenRetryable : RefreshTokenResult()

    data class RefreshTokenServiceFailure(val code: Int, val reason: String?) : RefreshTokenResult()

    object RefreshTokenTimeout : RefreshTokenResult()

    /**
     * throwable defaults to null, so this failure can be reported without a cause.
     */
    data class RefreshTokenUnableFailure(val throwable: Throwable? = null) : RefreshTokenResult() {
        override fun toString(): String {
            return "RefreshTokenUnableFailure(throwable=$throwable)"
        }
    }
}
