package com.lantavia.epaassdk.cloudcomm

import com.lantavia.epaassdk.core.EvroVioResponse
import org.json.JSONException

/**
 * Interface for cloud-based authentication.
 */
interface CloudAuthInterface {

    /**
     * Perform a login action with the given parameters.
     *
     * @param code The authentication code.
     * @param providerId The authentication provider's identifier.
     * @param pkceVerifier The PKCE code verifier (optional).
     * @param bdCodeChallenge The code challenge (optional).
     * @param loginResponse A callback function to handle the EvroVioResponse result.
     */
    @Throws(JSONException::class)
    fun login(
        code: String,
        providerId: String,
        pkceVerifier: String?=null,
        bdCodeChallenge: String?=null,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    )

    /**
     * Perform a logout action.
     *
     * @param logoutResponse A callback function to handle the EvroVioResponse result.
     */
    fun logout(logoutResponse: (EvroVioResponse<*, *>) -> Unit)

    /**
     * Check if the user is currently logged in.
     *
     * @return `true` if logged in, `false` otherwise.
     */
    fun isLoggedIn(): Boolean

    /**
     * Perform a token-based login with the given token and login type.
     *
     * @param token The authentication token.
     * @param loginType The type of login.
     * @param loginResponse A callback function to handle the EvroVioResponse result.
     */
    fun tokenLogin(
        token: String,
        loginType: LoginType,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    )
}
