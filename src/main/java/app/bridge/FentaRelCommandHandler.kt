/*
 * Routes Flutter MethodChannel calls for web protection to a FentaRelManager and turns each
 * asynchronous EvroVioResponse into exactly one channel reply. handle decodes the method name,
 * pulls arguments from the call with fallbacks, and passes the service a small callback object
 * that holds the channel result. Those callbacks translate success payloads into Dart-friendly
 * values such as booleans or JSON strings, and errors into an SDK code and message. Feature
 * settings go to a FeatureSettingsRepository instead, and the VPN permission request is the only
 * path that needs the Activity.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.app.Activity
import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.FentaRelMethods
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.FentaRelError
import com.lantavia.epaassdk.wp.PauseStatus
import com.lantavia.epaassdk.wp.WhitelistedDomain
import antimalware2.FentaRelManager
import app.settings.FeatureSettingsRepository
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.json.JSONObject
import java.io.IOException

/**
 * Handles [FentaRelMethods] by delegating to [FentaRelManager] and mapping
 * [EvroVioResponse] to MethodChannel results.
 */
class FentaRelCommandHandler(
    private val service: FentaRelManager,
    private val featuresSettingsService: FeatureSettingsRepository,
    private val moshi: Moshi
) : ActivityCommandHandler {

    /**
     * IOException can come from the Moshi fromJson call used for ADD_WHITELIST_DOMAINS, since that
     * adapter method declares it. Returning true means this handler now owns the result. For every
     * branch except settings and the missing-activity case, the reply arrives later, when the
     * service invokes the callback.
     */
    @Throws(IOException::class)
    override fun handle(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean {
        // Any value not listed here reaches the else branch and returns false, so an unrecognised
        // method name is left for another handler.
        when (FentaRelMethods.fromString(call.method)) {
            FentaRelMethods.GET_WEB_PROTECTION_STATUS_ANDROID ->
                service.getStatus(StatusCallback(result))
            FentaRelMethods.START_WEB_PROTECTION -> service.startProtection(StartCallback(result))
            FentaRelMethods.STOP_WEB_PROTECTION -> service.stopProtection(StopCallback(result))
            FentaRelMethods.PAUSE_WEB_PROTECTION -> service.pauseProtection(PauseCallback(result))
            FentaRelMethods.GET_THREATS -> {
                // count falls back to 0 when it is absent or not an Int; a number that arrives as
                // Long also yields 0.
                val count = call.argument<Any>("count") as? Int ?: 0
                // Unlike the scan report branch, missing dates stay null here and are passed to
                // the service as null.
                val fromDate = call.argument<Any>("fromDate") as? String
                val toDate = call.argument<Any>("toDate") as? String
                service.getThreats(count, fromDate, toDate, ThreatsCallback(result))
            }

            FentaRelMethods.GET_SCAN_REPORT -> {
                // Missing or non-String dates become empty strings before reaching the service.
                val fromDate = call.argument<Any>("fromDate") as? String ?: ""
                val toDate = call.argument<Any>("toDate") as? String ?: ""
                service.getScanReport(fromDate, toDate, ScanReportCallback(result))
            }

            FentaRelMethods.GET_TOP_CATEGORIES -> {
                val date = call.argument<Any>("date") as? String ?: ""
                // As with count above, a limit that is absent or not an Int is sent as 0.
                val limit = call.argument<Any>("limit") as? Int ?: 0
                service.getTopCategories(date, limit, TopCategoriesCallback(result))
            }

            FentaRelMethods.ADD_WHITELIST_DOMAINS -> {
                // A missing or non-list argument becomes an empty list, so the service is still
                // called with an empty set.
                val list = (call.argument<Any>("domains") as? List<*>) ?: emptyList<String>()
                // Each element is expected to be a JSON string for one WhitelistedDomain. Null
                // parse results are dropped by mapNotNull, and toSet removes duplicates as far as
                // WhitelistedDomain equality allows.
                val whitelisted = list.mapNotNull { moshi.adapter(WhitelistedDomain::class.java).fromJson(it as String) }.toSet()
                service.addWhitelistDomains(whitelisted, AddDomainsCallback(result))
            }

            FentaRelMethods.GET_WHITELIST_DOMAINS -> {
                // WhitelistDomainsCallback is an inner class, unlike the others, because it needs
                // this handler's moshi instance to serialize the reply.
                val callback = WhitelistDomainsCallback(result)
                service.getWhitelistDomains(callback)
            }

            FentaRelMethods.REMOVE_WHITELIST_DOMAINS -> {
                // Removal takes plain domain strings rather than the JSON objects used when
                // adding.
                val list = (call.argument<Any>("domains") as? List<String>) ?: emptyList<String>()
                val domains = list.toSet()
                service.removeWhitelistDomains(domains, RemoveDomainsCallback(result))
            }

            FentaRelMethods.SETUP_ANDROID_WEB_PROTECTION_FEATURE_SETTINGS -> {
                // The settings map is serialized through JSONObject and stored as a JSON string.
                // When the argument is missing, nothing is stored, but the call still replies
                // success(true).
                val settings = call.argument<Any>("settings") as? Map<*, *>
                if (settings != null) {
                    val jsonObject = JSONObject(settings)
                    featuresSettingsService.updateFentaRelSettings(jsonObject.toString())
                }
                result.success(true)
            }

            FentaRelMethods.REQUEST_VPN_PERMISSION -> {
                // Without an Activity the permission flow cannot start, so the reply is
                // success(false) rather than an error.
                activity?.let {
                    service.requestVpnPermission(it, RequestVpnCallback(result, FentaRelMethods.REQUEST_VPN_PERMISSION))
                } ?: run { result.success(false) }
            }

            FentaRelMethods.CHECK_PROFILE_INSTALLED -> service.isProfileInstalled(CheckProfileCallback(result))
            else -> return false
        }
        // Reached by every handled branch. The early return in else is the only path that reports
        // the call as unhandled.
        return true
    }

    /**
     * Each callback adapts one EvroVioResponse to a single MethodChannel reply, with errors mapped
     * to the SDK code and message and no details.
     */
    private class StatusCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<Boolean, out FentaRelError>) -> Unit {
        /**
         * The Boolean from the service is forwarded unchanged.
         */
        override fun invoke(response: EvroVioResponse<Boolean, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(response.response)
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * The success payload is Unit, so the reply is a plain true to confirm the start.
     */
    private class StartCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<Unit, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<Unit, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(true)
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * This mirrors StartCallback: a Unit success becomes true and errors carry only code and
     * message.
     */
    private class StopCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<Unit, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<Unit, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(true)
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * The PauseStatus is collapsed to a boolean.
     */
    private class PauseCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<PauseStatus, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<PauseStatus, out FentaRelError>) {
            // Only PAUSED maps to true. Any other PauseStatus value replies false, which is still
            // a success and not an error.
            when (response) {
                is EvroVioResponse.Success -> result.success(response.response == PauseStatus.PAUSED)
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * The JSONObject is sent as a string, so the Dart side must parse it again.
     */
    private class ThreatsCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<JSONObject, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<JSONObject, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(response.response.toString())
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * The scan report goes back the same way: its JSONObject is converted to text before the
     * reply.
     */
    private class ScanReportCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<JSONObject, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<JSONObject, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(response.response.toString())
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * The top categories result is also returned as a JSON string rather than a map.
     */
    private class TopCategoriesCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<JSONObject, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<JSONObject, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(response.response.toString())
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * Adding domains has a Unit payload, so success is reported as true.
     */
    private class AddDomainsCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<Unit, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<Unit, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(true)
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    private inner class WhitelistDomainsCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<Set<WhitelistedDomain>, out FentaRelError>) -> Unit {
        /**
         * The returned set is copied into new WhitelistedDomain instances built from domain and
         * timeout, then encoded as a JSON array string with a List<WhitelistedDomain> adapter.
         */
        override fun invoke(response: EvroVioResponse<Set<WhitelistedDomain>, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(
                    moshi.adapter<List<WhitelistedDomain>>(
                        Types.newParameterizedType(
                            List::class.java,
                            WhitelistedDomain::class.java
                        )
                    ).toJson(
                        response.response.map { WhitelistedDomain(it.domain, it.timeout) }
                    )
                )

                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * Removal confirms with true on success, like the other Unit callbacks.
     */
    private class RemoveDomainsCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<Unit, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<Unit, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(true)
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }

    /**
     * methods is kept only to label the log lines, and the tag is built as PluginTag.tag followed
     * by the enum name.
     */
    private class RequestVpnCallback(
        private val result: MethodChannel.Result,
        private val methods: FentaRelMethods
    ) : (EvroVioResponse<Unit, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<Unit, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> {
                    // The channel is answered before logging, so a logging failure cannot leave
                    // the Dart call without a reply.
                    result.success(true)
                    Logger.d(PluginTag.tag + " " + methods.toString(), methods.toString() + " successful")
                }
                is EvroVioResponse.Error -> {
                    result.error(
                        response.error.getCode(),
                        response.error.message,
                        null
                    )
                    // The same error message sent over the channel is also logged at error level
                    // under the method's tag.
                    Logger.e(PluginTag.tag + " " + methods.toString(), response.error.message)
                }
            }
        }
    }

    /**
     * Whether the profile is installed is forwarded as the raw Boolean from the service.
     */
    private class CheckProfileCallback(private val result: MethodChannel.Result) :
        (EvroVioResponse<Boolean, out FentaRelError>) -> Unit {
        override fun invoke(response: EvroVioResponse<Boolean, out FentaRelError>) {
            when (response) {
                is EvroVioResponse.Success -> result.success(response.response)
                is EvroVioResponse.Error -> result.error(
                    response.error.getCode(),
                    response.error.message,
                    null
                )
            }
        }
    }
}
