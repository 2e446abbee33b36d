/*
 * Requests a token refresh and streams the outcome as RefreshTokenResult values.
 */
package app.account

import kotlinx.coroutines.flow.Flow

interface TokenRefresher {

    fun refreshToken(forceRefresh: Boolean = false): Flow<RefreshTokenResult>
}
