package vpn.api

import Cc.f_2

/**
 * Gives the access token as a plain string.
 */
interface AccessTokenService {

    fun getAccessToken() : f_2<String>
}
