package app.vpn

import app.connect.PdiBuilder
import app.network.HttpClient
import app.vpn.model.ExclusionItem
import app.vpn.model.Credentials
import app.vpn.model.ProviderInfo2
import app.vpn.model.VpnFailure
import com.lantavia.epaassdk.core.EvroVioProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * The VPN calls on the app's own (connect) cloud: enabling the VPN for the signed-in user, which
 * for the Wl provider hands out the VPN API tokens and the traffic allowance; the OAuth tokens,
 * the provider the account is on, the anchor device id and the ad/tracker exclusion lists. Each
 * answer is read by the matching [VpnAuthApi] callback.
 */
internal object VpnAccountManager {

    private const val SERVICE = "connect/vpn/"

    /**
     * POSTs the params with the caller's connect source to the service's [method] and hands the
     * plain JSON answer to [callback] on an IO thread.
     */
    private fun call(method: String, params: JSONObject, callback: HttpClient.HttpCallback) {
        params.putOpt("connect_source", PdiBuilder.getSpecificPdi(EvroVioProvider.appId))
        GlobalScope.launch(Dispatchers.IO) {
            callback.onResponse(HttpClient().post(SERVICE + method, params))
        }
    }

    suspend fun enableVelviVia(
        permanentlyAllow: Boolean,
        tokensExpired: Boolean
    ): Pair<Credentials?, VpnFailure?> = suspendCancellableCoroutine { cont ->
        val params = JSONObject()
            .put("provider", "velvivia")
            .put("allow_restricted_locale", permanentlyAllow)
            .put("tokens_expired", tokensExpired)
        call("enable", params, VpnAuthApi.EnableVelviViaCallback(cont))
    }

    suspend fun enableConnectVpn(permanentlyAllow: Boolean): VpnFailure? = suspendCancellableCoroutine { cont ->
        val params = JSONObject()
            .put("provider", "aura")
            .put("allow_restricted_locale", permanentlyAllow)
        call("enable", params, VpnAuthApi.EnableVpnCallback(cont))
    }

    suspend fun requestOAuthTokens(
        refreshToken: String?
    ): Pair<Pair<String, String>?, VpnFailure.ServerError2?> = suspendCancellableCoroutine { cont ->
        val params = JSONObject().putOpt("refresh_token", refreshToken)
        call("oauth_token", params, VpnAuthApi.OauthTokenCallback(refreshToken, cont))
    }

    suspend fun getExclusionLists(): Pair<List<ExclusionItem>?, List<ExclusionItem>?>? = suspendCancellableCoroutine { cont ->
        call("exclusion_list", JSONObject(), VpnAuthApi.ExclusionListCallback(cont))
    }

    suspend fun getProviderInfo(source: String): Pair<ProviderInfo2?, VpnFailure?> = suspendCancellableCoroutine { cont ->
        val params = JSONObject().put("source", source)
        call("provider", params, VpnAuthApi.ProviderCallback(cont))
    }

    suspend fun reportAnchorDeviceId(anchorDeviceId: String): VpnFailure? = suspendCancellableCoroutine { cont ->
        val params = JSONObject().put("anchor_device_id", anchorDeviceId)
        call("report_device", params, VpnAuthApi.AnchorDeviceCallback(cont))
    }
}
