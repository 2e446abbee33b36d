/*
 * Turns partner auth codes and tokens into logins through LoginManager, and turns each numeric
 * status it gets back into an EvroVioResponse, where 200 is success and any other code goes
 * through getLoginErrorByCode. A partner login posts the code to a base URL read from a string
 * resource, takes user_token from the reply and passes it to loginWithRedirect. Token logins go to
 * connectAsync or loginAsync, as tokenLogin chooses from LoginType. Logout first sends a logout
 * report when the "ncc_full" or "ncc_lite" feature is present, and logs out only if that report
 * succeeds. Context, partnerId, appId and config are all read from EvroVioProvider on each call.
 */
package com.lantavia.epaassdk.cloudcomm

import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.FeaturesManager
import com.lantavia.epaassdk.core.ServerError
import com.lantavia.epaassdk.internals.InternalCommandsEvroVio
import app.connect.ConnectHelper
import app.connect.LoginManager
import app.connect.LoginManager.LoginCallback
import app.network.HttpClient
import evrovio.sdk.SdkFacade
import app.resources2.StringIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LoginApi: CloudAuthInterface {

    private const val JKEY_CODE = "code"
    private const val JKEY_PARTNER_ID = "partner_id"
    private const val JKEY_PROVIDER_ID = "provider_id"
    private const val JKEY_PARTNER_CODE_VERIFIER = "partner_code_verifier"
    private const val JKEY_BD_CODE_CHALLENGE = "bd_code_challenge"
    private const val JKEY_APP_REDIRECT_URL = "app_redirect_url"
    private const val JKEY_USER_TOKEN = "user_token"

    /**
     * Builds the status callback used by nativeLogin and partnerLogin. isPartner only adds push
     * setup on success: status 200 with isPartner true calls setupPushIfNeeded before the Success
     * is delivered, while 200 with false just delivers it.
     */
    internal fun getLoginListener(
        loginResponse: (response: EvroVioResponse<*, *>) -> Unit,
        isPartner: Boolean = false
    ): LoginCallback =
        LoginCallback { statusCode: Int ->
            val response = if (statusCode == 200) {
                if(isPartner) setupPushIfNeeded()
                EvroVioResponse.Success(statusCode)
            }
            else {
                EvroVioResponse.Error(getLoginErrorByCode(statusCode))
            }
            loginResponse.invoke(response)
        }

    private fun partnerLogin(
        code: String,
        providerId: String,
        pkceCodeVerifier: String?,
        bdCodeChallenge: String?,
        loginResponse: (response: EvroVioResponse<*, *>) -> Unit
    ) {

        // When the context is null, this let block is skipped and the caller gets
        // InvalidConfiguration.Context at the end of the method.
        EvroVioProvider.context?.getString(StringIds.LOGIN_PARTNER_NAME)?.let { baseUrl ->
            val partnerId = EvroVioProvider.partnerId ?: kotlin.run {
                loginResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId))
                return
            }

            val appId = EvroVioProvider.appId ?: kotlin.run {
                loginResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId))
                return
            }
            val appRedirectUrl = "native://$appId"


            val cloudComm = HttpClient().apply { setBaseUrl(baseUrl) }

            val body = JSONObject().apply {
                put(JKEY_CODE, code)
                put(JKEY_PARTNER_ID, partnerId)
                put(JKEY_PROVIDER_ID, providerId)
                put(JKEY_APP_REDIRECT_URL, appRedirectUrl)
                // The PKCE values are optional; a null value leaves its key out of the body
                // entirely.
                pkceCodeVerifier?.let { put(JKEY_PARTNER_CODE_VERIFIER, it) }
                bdCodeChallenge?.let { put(JKEY_BD_CODE_CHALLENGE, it) }
            }

            // The post runs on IO in a new scope, and its result is handled on Main, so
            // loginResponse is invoked on the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                cloudComm.post("", body).also { response ->
                    withContext(Dispatchers.Main) {
                        // When the status is not 200, loginResponse receives an error built from
                        // that status.
                        if (response.statusCode() == 200) {

                            if (response.error() == null) {
                                // org.json's optString returns an empty string for a missing key,
                                // so userToken is null only when json() returns null.
                                val userToken = response.json()?.optString(JKEY_USER_TOKEN)

                                if (userToken != null) {
                                    // connect with userToken

                                    LoginManager.getInstance().loginWithRedirect(
                                        userToken,
                                        appRedirectUrl,
                                        pkceCodeVerifier,
                                        EvroVioProvider.getConfig()?.partnerConfiguration?.loginType,
                                        getLoginListener(loginResponse, true)
                                    )
                                } else {
                                    loginResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError)))
                                }
                            } else {
                                // An HTTP 200 reply can still carry an error; its errorCode is
                                // mapped in the same way as a status.
                                loginResponse.invoke(EvroVioResponse.Error(getLoginErrorByCode(response.errorCode())))
                            }
                        } else {
                            loginResponse.invoke(EvroVioResponse.Error(getLoginErrorByCode(response.statusCode())))
                        }
                    }
                }
            }
            // This return keeps a request that was started from also falling through to the
            // Context error below.
            return
        }
        loginResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context))
    }

    /**
     * Any status other than 200 from logoutAsync becomes an Error through getLoginErrorByCode.
     */
    internal fun triggerLogout(logoutResponse: (response: EvroVioResponse<*, *>) -> Unit) {
        LoginManager.getInstance().logoutAsync {
            val response = if (it == 200) {
                EvroVioResponse.Success(it)
            }
            else {
                EvroVioResponse.Error(getLoginErrorByCode(it))
            }

            logoutResponse.invoke(response)
        }
    }

    fun autoLogin(token: String, loginResponse: (response: EvroVioResponse<*, *>) -> Unit) {
        // The loginType comes from the partner configuration and is null when no config is set.
        // Unlike nativeLogin, this path never sets up push.
        LoginManager.getInstance().loginAsync(token, EvroVioProvider.getConfig()?.partnerConfiguration?.loginType) {
            val resp = if (it == 200) EvroVioResponse.Success(it) else EvroVioResponse.Error(
                getLoginErrorByCode(
                    it
                )
            )
            loginResponse.invoke(resp)
        }
    }

    override fun login(
        code: String,
        providerId: String,
        pkceVerifier: String?,
        bdCodeChallenge: String?,
        loginResponse: (response: EvroVioResponse<*, *>) -> Unit
    ) {
        partnerLogin(code, providerId, pkceVerifier, bdCodeChallenge, loginResponse)
    }

    override fun logout(logoutResponse: (response: EvroVioResponse<*, *>) -> Unit) {
        val features = FeaturesManager.features
        if (features.contains("ncc_full") || features.contains("ncc_lite")) {
            // The report must succeed before triggerLogout runs. A failed report is delivered as
            // NotLoggedIn, and the session is left in place.
            SdkFacade.dispatchCommand(InternalCommandsEvroVio.CMD_PCAAS_SEND_LOGOUT_REPORT { response ->
                when (response) {
                    is EvroVioResponse.Success -> {
                        triggerLogout(logoutResponse)
                    }

                    is EvroVioResponse.Error -> {
                        logoutResponse.invoke(EvroVioResponse.Error(EvroVioResponseError.NotLoggedIn))
                    }
                }
            })
        }
        else {
            triggerLogout(logoutResponse)
        }
    }

    fun nativeLogin(token: String, loginResponse: (response: EvroVioResponse<*, *>) -> Unit) {
        // getLoginListener is used with isPartner false, so a successful native login does not
        // register push.
        LoginManager.getInstance().connectAsync(token, EvroVioProvider.getConfig()?.partnerConfiguration?.loginType, getLoginListener(loginResponse))
    }

    override fun tokenLogin(token: String, loginType: LoginType, loginResponse: (response: EvroVioResponse<*, *>) -> Unit) {
        when(loginType) {
            LoginType.NATIVE -> nativeLogin(token, loginResponse)
            LoginType.AUTOLOGIN -> autoLogin(token, loginResponse)
        }
    }

    private fun setupPushIfNeeded() {
        // Push is set up only when a webhookUrl is configured, and its result is dropped by the
        // empty callback.
        val url = EvroVioProvider.getConfig()?.webhookUrl
        if (url != null) {
            PushApi.setupPush(url) {
            }
        }
    }

    /**
     * -4002 maps straight to WrongCredentials. Other codes are looked up through
     * EvroVioError.getServerError, and any code without a mapping becomes Http(code).
     */
    fun getLoginErrorByCode(errCode: Int): EvroVioResponseError<*> {
        return when(errCode) {
            -4002 -> EvroVioResponseError.Server(ServerError.WrongCredentials)
            else -> {
                EvroVioError.getServerError(errCode)?.let { EvroVioResponseError.Server(it) }
                    ?: EvroVioResponseError.Http(errCode)
            }
        }
    }

    /**
     * Login state is read from ConnectHelper on each call and is not cached here.
     */
    override fun isLoggedIn(): Boolean {
        return ConnectHelper.isAccountReady()
    }
}
