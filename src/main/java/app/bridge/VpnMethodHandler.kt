/*
 * Bridges Flutter method-channel calls about the VPN to a VpnController, and sends two settings
 * calls to a FeatureSettingsRepository. handleCall turns the method name into a VpnMethods value
 * and dispatches it in one when expression. Branches backed by a controller callback register that
 * callback and return true at once, so the callback gives the only reply. The settings branches,
 * and branches whose input cannot be resolved, fall through to the outer result.success with a
 * boolean. Structured payloads cross the channel as JSON strings read or written with Moshi, and
 * enum results go back by their name.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import android.app.Activity
import antimalware2.VpnController
import app.platform.Logger
import app.platform.PluginTag
import app.settings.FeatureSettingsRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.VpnMethods
import com.lantavia.evrovio.model.vpn.OPConnectionOptions
import com.lantavia.evrovio.model.vpn.OPVpnSettings
import com.lantavia.evrovio.model.vpn.OPVpnSettingsResource
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.vpn.IpInfo
import com.lantavia.epaassdk.vpn.Location
import com.lantavia.epaassdk.vpn.RemainingTraffic
import com.lantavia.epaassdk.vpn.SettingResource
import com.lantavia.epaassdk.vpn.SettingType
import com.lantavia.epaassdk.vpn.SupportedProtocol
import com.lantavia.epaassdk.vpn.VpnProvider
import com.lantavia.epaassdk.vpn.VpnState
import org.json.JSONObject
import com.squareup.moshi.Types
import com.squareup.moshi.Moshi

/**
 * Keeps no state of its own beyond the injected controller, Moshi instance and settings
 * repository, so every call is handled independently of earlier ones.
 */
internal class VpnMethodHandler(
    private val service: VpnController,
    private val moshi: Moshi,
    private val featuresSettingsService: FeatureSettingsRepository
) : IoActivityCallHandler {

    /**
     * Returns false for NOT_SUPPORTED, for methods that match no branch, and for an unknown
     * updateType in SETUP_VPN_FEATURE_SETTINGS; in those cases result is never answered here.
     * Every other path returns true after a reply has been sent or a callback registered.
     */
    override fun handleCall(call: MethodCall, result: Result, activity: Activity?): Boolean {
        val callMethod = VpnMethods.fromString(call.method)

        // Checked before the when so an unsupported name leaves result untouched.
        if (VpnMethods.NOT_SUPPORTED == callMethod) return false

        // Branches that answer through an asynchronous callback return early;
        // the others reply here with their boolean value.
        result.success(when (callMethod) {
            // handleConnect always returns true and always replies, either by its own error or by
            // the connect callback.
            VpnMethods.CONNECT -> {
                return handleConnect(call, moshi, service, result, callMethod)
            }

            VpnMethods.DISCONNECT -> {
                // Success carries no payload that is used, so the reply is just true; an error is
                // passed on with getCode() as the code, the error message, and no details. The
                // same reply pattern repeats in the branches below.
                service.disconnect { response ->
                    when (response) {
                        is EvroVioResponse.Success<*> -> result.success(true)
                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                // Returning here skips the outer result.success, which would otherwise send a
                // second reply on the same Result.
                return true
            }

            VpnMethods.LOCATIONS -> {
                // The list is sent as a JSON array string; the adapter needs
                // Types.newParameterizedType because List<Location> loses its element type at
                // runtime.
                service.getLocations { response ->
                    when (response) {
                        is EvroVioResponse.Success<List<Location>> -> result.success(
                            moshi.adapter<List<Location>>(
                                Types.newParameterizedType(List::class.java, Location::class.java)
                            ).toJson(response.response)
                        )

                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.PROTOCOLS -> {
                // Protocols are serialized the same way as locations, as a JSON array string.
                service.getProtocols { response ->
                    when (response) {
                        is EvroVioResponse.Success<List<SupportedProtocol>> -> result.success(
                            moshi.adapter<List<SupportedProtocol>>(
                                Types.newParameterizedType(List::class.java, SupportedProtocol::class.java)
                            ).toJson(response.response)
                        )

                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.FETCH_IP -> {
                // A single IpInfo is sent as a JSON object string.
                service.fetchIpInfo { response ->
                    when (response) {
                        is EvroVioResponse.Success<IpInfo> -> result.success(
                            moshi.adapter(IpInfo::class.java).toJson(response.response)
                        )
                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.CONFIGURE -> {
                service.configure { response ->
                    when (response) {
                        is EvroVioResponse.Success<*> -> result.success(true)
                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.IS_CONFIGURED -> {
                service.isConfigured { response ->
                    when (response) {
                        is EvroVioResponse.Success<Boolean> -> result.success(response.response)
                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.GET_REMAINING_TRAFFIC -> {
                // A null RemainingTraffic is answered with success(null), not an error, so the
                // Dart side receives either a JSON object string or null.
                service.getRemainingTraffic { response ->
                    when (response) {
                        is EvroVioResponse.Success<RemainingTraffic?> -> response.response?.let {
                            result.success((moshi.adapter(RemainingTraffic::class.java).toJson(it)))
                        } ?: result.success(null)

                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.GET_STATE -> {
                // The VpnState enum goes back as its name string, for example a constant named
                // CONNECTED arrives as "CONNECTED".
                service.getState { response ->
                    when (response) {
                        is EvroVioResponse.Success<VpnState> -> result.success(response.response.name)
                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.REQUEST_VPN_PERMISSION -> {
                // Asking for the permission needs an Activity; when activity is null the branch
                // yields false, so the channel gets success(false) and handleCall still returns
                // true.
                activity?.let { activity ->
                    service.requestVpnPermission(activity) { response ->
                        when (response) {
                            is EvroVioResponse.Success<*> -> result.success(true)
                            is EvroVioResponse.Error -> result.error(
                                response.error.getCode(), response.error.message, null
                            )
                        }
                    }
                    return true
                } ?: false
            }

            VpnMethods.PROFILE_INSTALLED -> {
                service.isProfileInstalled { response ->
                    when (response) {
                        is EvroVioResponse.Success<Boolean> -> result.success(response.response)
                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.CURRENT_VPN_PROVIDER -> {
                // The current VpnProvider is also sent by enum name.
                service.getCurrentProvider { response ->
                    when (response) {
                        is EvroVioResponse.Success<VpnProvider> -> result.success(response.response.name)
                        is EvroVioResponse.Error -> result.error(
                            response.error.getCode(), response.error.message, null
                        )
                    }
                }
                return true
            }

            VpnMethods.SET_SETTING -> {
                // Stays null if building the JSONObject throws; valueJson.toString() then gives
                // the text "null", which is what Moshi is handed below.
                var valueJson: JSONObject? = null

                try {
                    // A missing or non-map "value" argument becomes an empty JSONObject, so Moshi
                    // is then given "{}".
                    valueJson = (call.argument<Any?>("value") as? Map<*, *>)?.let {
                        JSONObject(it)
                    } ?: JSONObject()
                    Logger.info(PluginTag.TAG + " value valueJson", valueJson.toString())
                } catch (e: Exception) {
                    Logger.error(PluginTag.TAG, "$callMethod value parse error", e)
                }

                // Only state and type of the parsed settings reach the controller, as a Pair; if
                // Moshi yields null the branch evaluates to false and the caller gets
                // success(false).
                moshi.adapter(OPVpnSettings::class.java).fromJson(valueJson.toString())?.let {
                    Pair(it.state, it.type)
                }?.let { value ->
                    service.setSetting(value) { response ->
                        when (response) {
                            is EvroVioResponse.Success<*> -> result.success(true)
                            is EvroVioResponse.Error -> result.error(
                                response.error.getCode(), response.error.message, null
                            )
                        }
                    }
                    return true
                } ?: false
            }

            VpnMethods.GET_SETTING -> {
                // Only the exact name TemporaryIgnoreRestrictedCountries is recognized; any other
                // string, a missing argument or a non-string value becomes "" or fails the check,
                // gives null, and is answered with success(false).
                val value: SettingType? =
                    (call.argument<Any?>("value") as? String ?: "")
                        .takeIf { it == SettingType.TemporaryIgnoreRestrictedCountries.name }
                        ?.let { SettingType.TemporaryIgnoreRestrictedCountries }
                value?.let { currentValue ->
                    service.getSetting(currentValue) { response ->
                        when (response) {
                            is EvroVioResponse.Success<Boolean> -> result.success(response.response)
                            is EvroVioResponse.Error -> result.error(
                                response.error.getCode(), response.error.message, null
                            )
                        }
                    }
                    return true
                } ?: false
            }

            VpnMethods.SET_SETTING_RESOURCE -> {
                // Parsed exactly as in SET_SETTING: a non-map value becomes "{}", and a JSONObject
                // failure leaves null, whose text is "null".
                var valueJson: JSONObject? = null

                try {
                    valueJson = (call.argument<Any?>("value") as? Map<*, *>)?.let {
                        JSONObject(it)
                    } ?: JSONObject()
                    Logger.info(PluginTag.TAG + " value valueJson", valueJson.toString())
                } catch (e: Exception) {
                    Logger.error(PluginTag.TAG, "$callMethod value parse error", e)
                }

                moshi.adapter(OPVpnSettingsResource::class.java).fromJson(valueJson.toString())?.let {
                    // The resource list is turned into a set, so an entry repeated in the request
                    // reaches the controller only once.
                    Pair(it.resources.toSet(), it.type)
                }?.let { value ->
                    service.setSettingResource(Pair(value.first, value.second)) { response ->
                        when (response) {
                            is EvroVioResponse.Success<*> -> result.success(true)
                            is EvroVioResponse.Error -> result.error(
                                response.error.getCode(), response.error.message, null
                            )
                        }
                    }
                    return true
                } ?: false
            }

            VpnMethods.GET_SETTING_RESOURCE -> {
                // As with GET_SETTING, only the name AllowedRestrictedCountries is accepted;
                // anything else is answered with success(false) and no controller call.
                val value: SettingResource? =
                    (call.argument<Any?>("value") as? String ?: "")
                        .takeIf { it == SettingResource.AllowedRestrictedCountries.name }
                        ?.let { SettingResource.AllowedRestrictedCountries }
                value?.let { currentValue ->
                    service.getSettingResource(currentValue) { response ->
                        when (response) {
                            is EvroVioResponse.Success<Set<String>> -> result.success(
                                moshi.adapter<List<String>>(
                                    Types.newParameterizedType(List::class.java, String::class.java)
                                ).toJson(response.response.toList())
                            )

                            is EvroVioResponse.Error -> result.error(
                                response.error.getCode(), response.error.message, null
                            )
                        }
                    }
                    return true
                } ?: false
            }

            VpnMethods.REFRESH_STATISTICS -> {
                Logger.info(PluginTag.TAG, "calling refreshStatistics")

                // Both outcomes are logged before replying, so a failed refresh leaves its code
                // and message in the log as well as returning them to the caller.
                service.refreshStatistics { response ->
                    when (response) {
                        is EvroVioResponse.Success<*> -> {
                            Logger.info(PluginTag.TAG, "calling refreshStatistics response success")

                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            Logger.info(PluginTag.TAG, "calling refreshStatistics response error: ${response.error.getCode()}, ${response.error.message}")

                            result.error(
                                response.error.getCode(), response.error.message, null
                            )
                        }
                    }
                }
                return true
            }

            // The settings map is forwarded as a JSON string to the repository method picked by
            // updateType; the reply is a plain true sent after that call returns.
            VpnMethods.SETUP_VPN_FEATURE_SETTINGS -> {
                val map = call.argument<Any?>("settings")
                // A missing or non-map "settings" argument gives null, so no repository method
                // runs but the caller still receives success(true).
                val settingsJson = (map as? Map<*, *>)?.let { JSONObject(it) }

                Logger.info(
                    PluginTag.TAG,
                    "Settings setupVpnFeatureSettingsVpn: ${settingsJson}"
                )

                settingsJson?.let {
                    // "All" replaces the whole VPN settings, while the other three names update
                    // one section each; a missing updateType becomes "" and falls to else,
                    // returning false with no reply.
                    when (call.argument<Any?>("updateType") as? String ?: "") {
                            "All" -> featuresSettingsService.updateVpnSettings(it.toString())
                            "Vpn_Unsecured_Wifi_Protection" -> featuresSettingsService.updateVpnUnsecuredWifiProtection(it.toString())
                            "Vpn_Active_Connection_Options" -> featuresSettingsService.updateVpnActiveConnectionOptions(it.toString())
                            "Vpn_Draft_Connection_Options" -> featuresSettingsService.updateVpnDraftConnectionOptions(it.toString())
                            else -> return false
                        }
                }
                true
            }

            VpnMethods.SETUP_VPN_NOTIFICATIONS_SETTINGS -> {
                val map = call.argument<Any?>("settings")
                // Like the feature settings branch, but with no updateType: a map is always passed
                // to updateVpnNotifications, and a missing map still answers true.
                val settingsJson = (map as? Map<*, *>)?.let { JSONObject(it) }

                Logger.info(
                    PluginTag.TAG,
                    "Settings setupAndroidVpnNotificationsSettingsVpn: ${settingsJson}"
                )

                settingsJson?.let {
                    featuresSettingsService.updateVpnNotifications(it.toString())
                }
                true
            }

            else -> return false
        })


        // Reached only by branches whose value was already sent through the outer result.success.
        return true
    }
    /**
     * Reads the "options" argument, converts it with Moshi into OPConnectionOptions and then into
     * the controller's options type, and passes that to connect; if no options can be built, the
     * caller gets the error code connectionOptionsError instead.
     */
    private fun handleConnect(call: MethodCall, moshi: Moshi, service: VpnController, result: Result, callMethod: VpnMethods
    ): Boolean {
        val options = try {
            // A missing or non-map "options" argument becomes an empty JSONObject rather than an
            // error, so whether connect runs then depends on what Moshi makes of "{}".
            val optionsJson = (call.argument<Any?>("options") as? Map<*, *>)?.let {
                JSONObject(it)
            } ?: JSONObject()

            Logger.info(PluginTag.TAG + " options optionsJson", optionsJson.toString())

            moshi.adapter(OPConnectionOptions::class.java)
                .fromJson(optionsJson.toString())
        } catch (e: Exception) {
            Logger.error(PluginTag.TAG, "$callMethod options parse error", e)
            // Runs only on a non-null parse result; it turns the bridge model into the value that
            // service.connect accepts.
            null
        }?.let { OPConnectionOptions.copyAsConnectionOptions(it) }

        options?.let {
            service.connect(it) { response ->
                when (response) {
                    is EvroVioResponse.Success<*> -> result.success(true)
                    is EvroVioResponse.Error -> result.error(
                        response.error.getCode(), response.error.message, null
                    )
                }
            }
        } ?: result.error("connectionOptionsError", "could not resolve options param", null)

        // Always true, because every path above has either replied or registered the connect
        // callback.
        return true;
    }
}
