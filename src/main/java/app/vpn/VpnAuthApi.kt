/*
 * Turns the auth server's HTTP responses into VPN results or numbered VpnFailure values and hands
 * them to suspended coroutines. Each callback holds a CancellableContinuation and resumes it from
 * exactly one branch of onResponse. The checks run in a fixed order: the HTTP status first where
 * checked, then the response error, then the body. The single shared instance gives the exclusion
 * callback its JSON parser.
 */
package app.vpn

import app.log.SizeParser
import app.log.VpnLogger
import app.network.HttpClient
import app.network.HttpResponse
import app.state.AvailableTraffic
import app.vpn.model.Credentials
import app.vpn.model.ExclusionItem
import app.vpn.model.ProviderInfo2
import app.vpn.model.VpnFailure
import com.lantavia.epaassdk.vpn.VpnProvider
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * The private constructor means the companion's instance is the only object.
 */
internal class VpnAuthApi private constructor() {

    companion object {
        /**
         * ExclusionListCallback reaches parseExclusions through this instance.
         */
        val instance = VpnAuthApi()

        /** The ad blocker's and anti tracker's lists from the app cloud; null when it gives none. */
        suspend fun fetchDmCounters(): Pair<List<ExclusionItem>, List<ExclusionItem>>? =
            VpnAccountManager.getExclusionLists()?.let { (ads, trackers) -> Pair(ads.orEmpty(), trackers.orEmpty()) }
    }

    /**
     * Returns null when the key is absent, so callers can tell a missing list from an empty one.
     * Each element goes through JsonUtil.parseJson; app_path is URL-decoded and a blank
     * provider_name becomes null.
     */
    private fun parseExclusions(json: JSONObject, key: String): List<ExclusionItem>? {
        val array = json.optJSONArray(key) ?: return null
        return List(array.length()) { i ->
            JsonUtil.parseJson(array, i) { element ->
                ExclusionItem(
                    displayName = element.optString("display_name", ""),
                    appPaths = element.optString("app_path", "").let { JsonUtil.urlDecode(it) },
                    providerName = element.optString("provider_name", "").takeIf { it.isNotBlank() },
                    iconUrl = element.optString("provider_icon", ""),
                    timestamp = element.optLong("timestamp"),
                    count = element.optLong("count")
                )
            }
        }
    }

    /**
     * Resumes with null when the tunnel may be enabled. Code 12 covers general failures, and code
     * 18 covers server error code 39001.
     */
    internal class EnableVpnCallback(
        private val cont: CancellableContinuation<VpnFailure?>
    ) : HttpClient.HttpCallback {
        override fun onResponse(response: HttpResponse) {
            VpnLogger.instance.logWarning("finished enableConnectVpn statusCode = ${response.statusCode}")
            when {
                response.statusCode != 200 ->
                    cont.resume(VpnFailure.ServerError2(12, response.statusCode))
                response.error != null -> {
                    // Only this error code gets its own failure code; any other error keeps 12 and
                    // carries the server's code.
                    if (response.errorCode == 39001) {
                        cont.resume(VpnFailure.ServerError2(18, response.statusCode, errorCode = 39001))
                    } else {
                        cont.resume(VpnFailure.ServerError2(12, response.statusCode, errorCode = response.errorCode))
                    }
                }
                response.body == null -> cont.resume(VpnFailure.ServerError2(12, response.statusCode))
                !response.body.has("status") ->
                    cont.resume(VpnFailure.ServerError2(12, response.statusCode))
                else -> {
                    // The key's presence was checked above. Any non-zero status counts as a locale
                    // restriction, carrying the server's location or an empty string.
                    val status = response.body.optInt("status")
                    if (status != 0) {
                        val location = response.body.optString("location", "")
                        cont.resume(VpnFailure.RestrictedLocale(location ?: ""))
                    } else {
                        cont.resume(null)
                    }
                }
            }
        }
    }

    /**
     * Resumes with access and refresh tokens on success and stores the account's traffic limit as
     * a side effect. Failures use codes 12 and 18, as in EnableVpnCallback.
     */
    internal class EnableVelviViaCallback(
        private val cont: CancellableContinuation<Pair<Credentials?, VpnFailure?>>
    ) : HttpClient.HttpCallback {
        override fun onResponse(response: HttpResponse) {
            VpnLogger.instance.logWarning("finished enableVelviVia statusCode = ${response.statusCode}")
            val serverError = Pair<Credentials?, VpnFailure?>(
                null,
                VpnFailure.ServerError2(12, response.statusCode)
            )
            when {
                response.statusCode != 200 -> cont.resume(serverError)
                response.error != null -> {
                    if (response.errorCode == 39001) {
                        cont.resume(Pair(null, VpnFailure.ServerError2(18, response.statusCode, errorCode = 39001)))
                    } else {
                        cont.resume(Pair(null, VpnFailure.ServerError2(12, response.statusCode, errorCode = response.errorCode)))
                    }
                }
                response.body == null -> cont.resume(serverError)
                else -> {
                    // A missing status defaults to 1 and so takes the failure branch.
                    val status = response.body.optInt("status", 1)
                    if (status == 0) {
                        val accessToken = response.body.optString("access_token") ?: ""
                        val refreshToken = response.body.optString("refresh_token") ?: ""
                        val bandwidth = (response.body.optString("bandwidth") ?: "").let {
                            // A space is inserted after the third character when none is present,
                            // so "500MB" becomes "500 MB" before parsing; short values such as
                            // "-1" pass unchanged.
                            if (!it.contains(" ") && it.length > 3) {
                                val chars = it.toMutableList()
                                chars.add(3, ' ')
                                chars.joinToString("")
                            } else it
                        }
                        // A blank bandwidth is treated as a server error and no limit is stored.
                        if (bandwidth.isBlank()) {
                            cont.resume(serverError)
                            return
                        }
                        val bandwidthLong = SizeParser.instance.parseBytes(bandwidth)
                        // "-1" is accepted even when parseBytes returns null. setLimit then
                        // receives whatever parseBytes produced.
                        if (bandwidth != "-1" && bandwidthLong == null) {
                            cont.resume(serverError)
                            return
                        } else {
                            AvailableTraffic.setLimit(bandwidthLong)
                            cont.resume(Pair(Credentials(accessToken, refreshToken), null))
                        }
                    } else {
                        val location = response.body.optString("location", "")
                        // A failing status without a location falls back to the generic code 12
                        // error.
                        if (location?.isNotBlank() == true) {
                            cont.resume(Pair(null, VpnFailure.RestrictedLocale(location)))
                        } else {
                            cont.resume(serverError)
                        }
                    }
                }
            }
        }
    }

    /**
     * Resumes with the OAuth token and refresh token pair, or with a ServerError2 using code 13 or
     * code 14.
     */
    internal class OauthTokenCallback(
        private val requestToken: String?,
        private val cont: CancellableContinuation<Pair<Pair<String, String>?, VpnFailure.ServerError2?>>
    ) : HttpClient.HttpCallback {
        override fun onResponse(response: HttpResponse) {
            val serverError = Pair<Pair<String, String>?, VpnFailure.ServerError2?>(
                null,
                VpnFailure.ServerError2(13, response.statusCode)
            )
            VpnLogger.instance.logWarning("finished getConnectOauthToken with statusCode = ${response.statusCode}")
            when {
                response.statusCode != 200 -> cont.resume(serverError)
                response.error != null -> cont.resume(
                    Pair(null, VpnFailure.ServerError2(13, response.statusCode, errorCode = response.errorCode))
                )
                else -> {
                    val oauthToken = response.body?.optString("oauth_token")
                    val refreshToken = response.body?.optString("refresh_token")
                    if (oauthToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
                        // Missing or blank tokens give 14 when a request token was supplied and 13
                        // otherwise. For example, a 200 response lacking refresh_token after a
                        // request with a token yields code 14.
                        val code = if (requestToken != null) 14 else 13
                        cont.resume(Pair(null, VpnFailure.ServerError2(code, response.statusCode)))
                    } else {
                        cont.resume(Pair(Pair(oauthToken, refreshToken), null))
                    }
                }
            }
        }
    }

    /**
     * The HTTP status is not checked here. An error or a missing body resumes with null, which
     * fetchDmCounters returns as null.
     */
    internal class ExclusionListCallback(
        private val cont: CancellableContinuation<Pair<List<ExclusionItem>?, List<ExclusionItem>?>?>
    ) : HttpClient.HttpCallback {
        override fun onResponse(response: HttpResponse) {
            when {
                response.error != null -> cont.resume(null)
                response.body == null -> cont.resume(null)
                else -> {
                    val adBlockers = instance.parseExclusions(response.body, "adblocker")
                    val antiTrackers = instance.parseExclusions(response.body, "antitracker")
                    cont.resume(Pair(adBlockers, antiTrackers))
                }
            }
        }
    }

    /**
     * The provider name is lowercased and trimmed, so " Aura " maps to Pango and "VelviVia" to Wl.
     * Any other name counts as a failure with a null code, even on a successful response.
     */
    internal class ProviderCallback(
        private val cont: CancellableContinuation<Pair<ProviderInfo2?, VpnFailure?>>
    ) : HttpClient.HttpCallback {
        override fun onResponse(response: HttpResponse) {
            val providerNameValue = response.body?.optString("provider", "")?.lowercase()?.trim()
            val provider = when (providerNameValue) {
                "aura" -> VpnProvider.Pango
                "velvivia" -> VpnProvider.Wl
                else -> null
            }
            if (response.error != null || response.body == null || provider == null) {
                cont.resume(Pair(null, VpnFailure.ServerError2(null, response.statusCode, errorCode = response.errorCode)))
            } else {
                // migrated_status defaults to false when the server omits it.
                val migrationHappened = response.body.optBoolean("migrated_status", false)
                cont.resume(Pair(ProviderInfo2(provider, migrationHappened), null))
            }
        }
    }

    /**
     * Failures use code 15. Success needs only status 200 and no response error, since the body is
     * never read.
     */
    internal class AnchorDeviceCallback(
        private val cont: CancellableContinuation<VpnFailure?>
    ) : HttpClient.HttpCallback {
        override fun onResponse(response: HttpResponse) {
            VpnLogger.instance.logWarning("finished reportAnchorDeviceIdToConnect(statusCode = ${response.statusCode})")
            when {
                response.statusCode != 200 ->
                    cont.resume(VpnFailure.ServerError2(15, response.statusCode))
                response.error != null ->
                    cont.resume(VpnFailure.ServerError2(15, response.statusCode, errorCode = response.errorCode))
                else -> cont.resume(null)
            }
        }
    }
}
