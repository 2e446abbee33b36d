/*
 * Supplies an access token as a String carried in a Flow.
 */
package vpn.api

import kotlinx.coroutines.flow.Flow

interface AccessTokenService {

    fun getAccessToken() : Flow<String>
}
