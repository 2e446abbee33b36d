/*
 * Serves as the SDK's cloud entry point, forwarding account, subscription, login, logout and push
 * calls to the matching AccountApi, SubscriptionApi, LoginApi and PushApi objects. The initialize
 * method checks its inputs and sets up the HTTP, login and subscription managers. It then stores
 * the connection data in EvroVioProvider, switches logging on or off from the config, starts the
 * feature command dispatchers and refreshes feature state, in that order. Logout also disposes the
 * antitheft, WP and VPN dispatchers. The class is open, so subclasses can override these
 * forwarding methods.
 */
package com.lantavia.epaassdk.cloudcomm

import android.content.Context
import app.connect.LoginManager
import app.network.HttpClient
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.lantavia.epaassdk.antitheft.AntitheftCommandsDispatcher
import com.lantavia.epaassdk.pelridor.PelriDorCommandsDispatcher
import com.lantavia.epaassdk.applock.AppLockCommandsDispatcher
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.FeaturesManager
import com.lantavia.epaassdk.pcaas.PCaaSCommandsDispatcher
import com.lantavia.epaassdk.privacy.AccountPrivacyCommandsDispatcher
import com.lantavia.epaassdk.zenlavex.ZenlaVexCommandsDispatcher
import com.lantavia.epaassdk.scan.ScanCommandsDispatcher
import com.lantavia.epaassdk.vpn.VpnCommandsDispatcher
import com.lantavia.epaassdk.wp.WPCommandsDispatcher
import logging.AppLogger
import org.json.JSONException
import org.json.JSONObject

open class EvroVioCloudExtension : CloudAccountInterface, CloudAuthInterface,
    CloudSubscriptionInterface, CloudPushInterface {

    override fun getAccountInfo(callback: (EvroVioResponse<*, *>) -> Unit) {
        AccountApi.getAccountInfo(callback)
    }

    override fun getSubscriptionInfo(subscriptionResponse: (EvroVioResponse<*, *>) -> Unit) {
        SubscriptionApi.getSubscriptionInfo(subscriptionResponse)
    }

    /**
     * The optional PKCE verifier and code challenge are passed to LoginApi exactly as given, nulls
     * included.
     */
    @Throws(JSONException::class)
    override fun login(
        code: String,
        providerId: String,
        pkceVerifier: String?,
        bdCodeChallenge: String?,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        LoginApi.login(code, providerId, pkceVerifier, bdCodeChallenge, loginResponse)
    }

    override fun logout(logoutResponse: (EvroVioResponse<*, *>) -> Unit) {
        // Disposal below runs as soon as LoginApi.logout returns and does not wait for
        // logoutResponse, so it happens whatever the logout outcome.
        LoginApi.logout(logoutResponse)
        disposeSDKsModules()
    }

    override fun isLoggedIn(): Boolean {
        return LoginApi.isLoggedIn()
    }

    override fun tokenLogin(
        token: String,
        loginType: LoginType,
        loginResponse: (EvroVioResponse<*, *>) -> Unit
    ) {
        LoginApi.tokenLogin(token, loginType, loginResponse)
    }

    /**
     * Tears down the antitheft, WP and VPN dispatchers; its only caller here is logout.
     */
    private fun disposeSDKsModules() {
        AntitheftCommandsDispatcher.dispose()
        WPCommandsDispatcher.dispose()
        VpnCommandsDispatcher.dispose()
    }

    /**
     * Called only from initialize, after every input has passed validation. fullAppId arrives
     * already combined as "partnerId.appId".
     */
    private fun initConnectManagers(
        context: Context,
        nimbusClientId: String,
        fullAppId: String,
        partnerId: String,
        senderId: String
    ) {
        HttpClient.initialize(context, nimbusClientId)

        LoginManager.init(
            context,
            fullAppId,
            partnerId,
            senderId
        )

        SubscriptionManager.initialize(
            context,
            senderId
        )
    }

    /**
     * Called from initialize after EvroVioProvider holds the connection data and logging has been
     * configured.
     */
    private fun startSDKsModules() {
        WPCommandsDispatcher.startFentaRel()
        AccountPrivacyCommandsDispatcher.startAccountPrivacySDK()
        AntitheftCommandsDispatcher.startAntitheftSDK()
        AppLockCommandsDispatcher.startAppLockSDK()
        ZenlaVexCommandsDispatcher.startZenlaVexSDK()
        ScanCommandsDispatcher.startScanSDK()
        PCaaSCommandsDispatcher.startPCaaSSDK()
        VpnCommandsDispatcher.start()
        PelriDorCommandsDispatcher.startPelriDorSDK()
    }

    override fun handlePush(payload: JSONObject) {
        PushApi.handlePush(payload)
    }

    /**
     * Returns an Error for the first failing check, in this order: context, appId, partnerId,
     * senderId, nimbusClientId. For example, an empty appId together with an empty partnerId
     * yields only the AppId error. Any other input runs the full setup and returns Success(Unit).
     */
    internal fun initialize(
        context: Context?,
        appId: String,
        partnerId: String,
        senderId: String,
        nimbusClientId: String,
        config: EvroVioConfig? = null
    ): EvroVioResponse<Any, EvroVioError> {
        // Applied before validation, so a call that then fails still replaces the provider config.
        // A null config keeps whatever was stored before.
        config?.let {
            EvroVioProvider.config = it
        }

        if (context == null) {
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        }

        if (appId.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
        }

        if (partnerId.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.PartnerId)
        }

        if (senderId.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.SenderId)
        }

        if (nimbusClientId.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.NimbusClientId)
        }

        // For example, partnerId "p" and appId "a" give "p.a".
        val fullAppId = "$partnerId.$appId"

        initConnectManagers(
            context,
            nimbusClientId,
            fullAppId,
            partnerId,
            senderId
        )

        EvroVioProvider.setData(
            context,
            partnerId,
            fullAppId,
            senderId,
            nimbusClientId
        )

        // Read back from the provider, so a config stored by an earlier call still counts here.
        // With no config at all, logging is turned off.
        val config = EvroVioProvider.config
        AppLogger.setEnabled(config?.enableLogs ?: false)
        startSDKsModules()

        // Runs after the modules have started, as the last step before reporting success.
        FeaturesManager.updateFeaturesState()

        return EvroVioResponse.Success(Unit)
    }
}
