package auth.refresh

import app.account.RefreshTokenResult
import app.account.TokenRefresher
import app.vpn.config.ApiException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.firstOrNull

private const val MAX_RETRIES = 1L

/**
 * Retry predicate for `retryWhen` on VPN API calls: when a call fails with one of the gateways'
 * API errors (an invalid or expired bearer token), the token is refreshed once and the call is
 * tried again (TokenRefreshInteractor reports a refreshed session as RefreshTokenTimeout); any
 * other failure, a second failure, or a refresh that does not succeed ends the
 * retries and the error goes on downstream.
 */
@Suppress("FunctionName")
fun <T> RefreshOnFailureSuspend(
    tokenRefresher: TokenRefresher
): suspend FlowCollector<T>.(Throwable, Long) -> Boolean = { cause, attempt ->
    if (cause !is ApiException || attempt >= MAX_RETRIES) {
        false
    } else {
        tokenRefresher.refreshToken(forceRefresh = true).firstOrNull() is RefreshTokenResult.RefreshTokenTimeout
    }
}
