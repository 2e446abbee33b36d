/*
 * Decides whether to retry a failed call; only an ApiException with retryCount below 1 triggers a
 * forced token refresh.
 */
package auth.refresh

import app.account.RefreshTokenResult
import app.account.TokenRefresher
import app.flow.catch
import app.vpn.config.ApiException
import kotlinx.coroutines.flow.firstOrNull

suspend fun TokenRefresher.refreshOnFailure(t: Throwable, retryCount: Long): Boolean {
  if (t is ApiException && retryCount < 1) {
    val result = refreshToken(true)
    // Gives true only when the first emitted result is RefreshTokenTimeout; an empty flow yields
    // null, so false.
    return result
      .catch {}
      .firstOrNull() is RefreshTokenResult.RefreshTokenTimeout
  }
  return false
}
