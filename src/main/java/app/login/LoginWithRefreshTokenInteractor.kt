/*
 * Declares token refresh from an access/refresh token pair, streaming RefreshResult values.
 */
package app.login

import kotlinx.coroutines.flow.Flow

interface LoginWithRefreshTokenInteractor {
    fun refreshToken(accessToken: String, refreshToken: String): Flow<RefreshResult>
}
