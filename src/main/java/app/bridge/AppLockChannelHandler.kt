/*
 * Bridges Flutter method-channel calls to the app-lock service. Each incoming method name is
 * resolved to an AppLockMethods value, its arguments are read from the call, and the matching
 * AppLockFacade method is invoked with a callback. That callback turns the EvroVioResponse into a
 * reply on the MethodChannel.Result: plain values go back directly, and lists or sets of objects
 * go back as JSON strings built with the injected Moshi instance. Object-shaped arguments such as
 * Wi-Fi and location data pass through extractObjectArg, which turns the channel map into JSON and
 * parses it with Moshi.
 */
package app.bridge

import android.location.Location
import android.net.wifi.WifiInfo
import antimalware2.AppLockFacade
import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AppLockMethods
import com.lantavia.epaassdk.applock.AppDetails
import com.lantavia.epaassdk.applock.LockMode
import com.lantavia.epaassdk.applock.TrustedWifi
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.PhotoDetails
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.ParameterizedType
import org.json.JSONObject

/**
 * Keeps no per-call state. The facade does all the work, and Moshi is used only to convert results
 * and object arguments to and from JSON.
 */
class AppLockChannelHandler(
    private val service: AppLockFacade,
    private val moshi: Moshi,
) : CallHandler2 {


    /**
     * Returns false without touching result when the name maps to NOT_SUPPORTED or to a value that
     * no branch handles. The caller can then try another handler. For every handled method it
     * returns true right after starting the service call, or after the -1 reply for a bad
     * argument. The service reply is sent from inside the service callback, whenever the service
     * invokes it. So true only means this handler claimed the call, not that the operation
     * succeeded.
     */
    override fun handle(call: MethodCall, result: MethodChannel.Result): Boolean {
        // The method name is resolved once, and every branch below switches on this value.
        val method = AppLockMethods.fromString(call.method)

        // Checked before the when, so unsupported names never reach a branch. The else branch at
        // the end covers any other enum value that has no case.
        if(method == AppLockMethods.NOT_SUPPORTED) return false

        when (method) {
            AppLockMethods.GET_MISSING_PERMISSIONS -> {
                service.getMissingPermissions { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Replies with a JSON array string, not a native list. For two missing
                            // permissions whose name values are A and B, Flutter receives the
                            // string ["A","B"] and must decode it itself. An empty result gives
                            // [].
                            val adapter = moshi.adapter<List<String>>(
                                Types.newParameterizedType(List::class.java, String::class.java)
                            )
                            // Only each element's name is kept, so any other data carried by the
                            // permission values is dropped before encoding.
                            val namesList = response.response.map { it.name }
                            val responseJson = adapter.toJson(namesList)
                            result.success(responseJson)
                        }
                        is EvroVioResponse.Error -> {
                            // This is the error shape used in every service branch: the code comes
                            // from getCode on the service error, the message is the error's
                            // message, and there is no details object. This branch and the next
                            // two do not log failures.
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                        }
                    }

                }
            }

            AppLockMethods.IS_PIN_SET -> {
                service.isPinSet { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Scalar results are sent as the service returns them, with no JSON
                            // encoding.
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )

                        }
                    }
                }
            }

            AppLockMethods.SET_PIN -> {
                // A missing pin, or one that is not a String, becomes the empty string and is
                // still passed to setPin. The service alone decides whether that value is
                // accepted.
                val pin = (call.argument<Any>("pin") as? String) ?: ""
                service.setPin(pin) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Setters reply with a fixed true on success rather than with anything
                            // the service returned.
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            // Only the error message is logged, never the pin value.
                            Logger.debug(
                                PluginTag.tag,
                                "setPin error: ${response.error.message}"
                            )
                        }
                    }
                }
            }

            AppLockMethods.GET_SNAP_PHOTO_STATUS -> {

                service.getSnapPhotoStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(response.response)

                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                        }
                    }
                }
            }

            AppLockMethods.SET_SNAP_PHOTO_STATUS -> {
                // An absent or non-Boolean enabled is treated as false. A malformed call therefore
                // turns the feature off instead of failing.
                val enabled = (call.argument<Any>("enabled") as? Boolean) ?: false
                service.setSnapPhotoStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)

                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag,
                                "setSnapPhotoStatus error: ${response.error.message}"
                            )

                        }
                    }
                }
            }

            AppLockMethods.GET_UPLOAD_PHOTO_STATUS -> {
                service.getUploadPhotosStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            // From here on, failures are also logged, with the operation name
                            // appended to the tag.
                            Logger.debug(
                                PluginTag.tag + " getUploadPhotoStatus",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.SET_UPLOAD_PHOTO_STATUS -> {
                // Same fallback as the other setters: enabled defaults to false when absent or not
                // a Boolean.
                val enabled = (call.argument<Any>("enabled") as? Boolean) ?: false
                service.setUploadPhotosStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)

                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " setUploadPhotoStatus",
                                response.error.message
                            )

                        }
                    }
                }
            }

            AppLockMethods.GET_USE_BIOMETRICS -> {
                service.getUseBiometrics { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {

                            // The biometrics flag is sent back as the service returns it.
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {

                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " getUseBiometrics",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.SET_USE_BIOMETRICS -> {
                // Missing or non-Boolean enabled again means false, so biometrics are switched off
                // on a malformed call.
                val enabled = (call.argument<Any>("enabled") as? Boolean) ?: false
                service.setUseBiometrics(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " setUseBiometrics",
                                response.error.message
                            )
                        }

                    }

                }
            }

            AppLockMethods.DELETE_SAVED_PHOTO -> {
                // An absent or non-String fileName becomes the empty string and is still
                // forwarded. What deleting under that name does is up to the service.
                val fileName = (call.argument<Any>("fileName") as? String) ?: ""
                service.deleteSavedPhoto(fileName) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " deleteSavedPhoto",
                                response.error.message
                            )
                        }

                    }
                }
            }

            AppLockMethods.GET_ALL_SAVED_PHOTOS -> {
                service.getAllSavedPhotos { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Photo details go back as one Moshi-encoded JSON array string. For
                            // example, three photos give an array of three objects, and no photos
                            // give [].
                            val adapter = moshi.adapter<List<PhotoDetails>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    PhotoDetails::class.java
                                )
                            )
                            val responseJson = adapter.toJson(response.response)
                            result.success(responseJson)

                        }
                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " getAllSavedPhotos", response.error.message
                            )

                        }

                    }
                }
            }

            AppLockMethods.LOCK_APP -> {

                // The package name defaults to the empty string when absent. lockApp and unlockApp
                // read the same argument key.
                val packageName = (call.argument<Any>("packageName") as? String) ?: ""
                service.lockApp(packageName) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " lockApp", response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.UNLOCK_APP -> {

                // Same argument handling as LOCK_APP, so a locked package can be unlocked by
                // sending the identical name.
                val packageName = (call.argument<Any>("packageName") as? String) ?: ""
                service.unlockApp(packageName) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " unlockApp", response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.IS_ANY_APP_LOCKED -> {
                service.isAnyAppLocked { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // No argument is read. The service's answer is passed through
                            // unchanged.
                            result.success(response.response)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " isAnyAppLocked", response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.GET_ALL_APPS -> {
                service.getAllApps { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The apps arrive as a Set, which Moshi writes as a JSON array in the
                            // set's iteration order. Flutter gets a string, not a list.
                            val adapter = moshi.adapter<Set<AppDetails>>(
                                Types.newParameterizedType(
                                    Set::class.java,
                                    AppDetails::class.java
                                )
                            )
                            val responseJson = adapter.toJson(response.response)
                            result.success(responseJson)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " getAllApps", response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.SET_LOCK_MODE -> {
                    // Logs the raw argument map before validation, so a rejected lock mode can be
                    // traced to the exact value sent.
                    Logger.debug(PluginTag.tag + " setLockMode arguments", call.arguments.toString())
                    // Extract the lockMode string from the arguments Map
                    val lockModeString = call.argument<String>("lockMode")
                    // Convert string to enum; an unknown name yields null
                    val lockMode = lockModeString?.let {
                        try {
                            // valueOf needs the exact constant name, case included. A differently
                            // cased or unknown name throws, and the exception is turned into null
                            // here. A missing argument is already null and skips this step.
                            LockMode.valueOf(it)
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    }

                    // Only proceed if we have a valid lockMode
                    if (lockMode != null) {
                        // Reached only with a valid mode. Otherwise the else branch replies with
                        // the fixed code -1, which does not come from getCode.
                        service.setLockMode(lockMode) { response ->
                            when (response) {
                                is EvroVioResponse.Success -> {
                                    result.success(true)
                                }

                                is EvroVioResponse.Error -> {
                                    result.error(
                                        getCode(response.error),
                                        response.error.message,
                                        null
                                    )
                                    Logger.debug(
                                        PluginTag.tag + " setLockMode",
                                        response.error.message
                                    )
                                }
                            }
                        }
                    } else {
                        // Handle invalid or missing lockMode argument
                        result.error(
                            "-1",
                            "Invalid lock mode argument",
                            null
                        )
                    }
            }

            AppLockMethods.GET_LOCK_MODE -> {
                service.getLockMode { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The mode is sent as its enum name, the same text SET_LOCK_MODE
                            // expects, so a value read here can be sent back unchanged.
                            result.success(
                                response.response.name
                            )
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " getLockMode",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.SET_USE_RANDOM_KEYBOARD_STATUS -> {
                // The random-keyboard setting follows the setter pattern: enabled defaults to
                // false, and success replies true.
                val enabled = (call.argument<Any>("enabled") as? Boolean) ?: false
                service.setUseRandomKeyboardStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " setUseRandomKeyboardStatus",
                                response.error.message
                            )
                        }
                    }
                }

            }

            AppLockMethods.GET_USE_RANDOM_KEYBOARD_STATUS -> {
                // No argument is read. The stored keyboard setting is returned as is.
                service.getUseRandomKeyboardStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(
                                response.response
                            )
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " getUseRandomKeyboardStatus",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.SET_SMART_WIFI_STATUS -> {
                // A missing flag means false, so a malformed call disables smart Wi-Fi.
                val enabled = (call.argument<Any>("enabled") as? Boolean) ?: false
                service.setSmartWifiStatus(enabled) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " setSmartWifiStatus",
                                response.error.message
                            )
                        }
                    }
                }

            }

            AppLockMethods.GET_SMART_WIFI_STATUS -> {
                // Returns the service's current smart Wi-Fi setting unchanged.
                service.getSmartWifiStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(
                                response.response
                            )
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " getSmartWifiStatus",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.IS_CURRENT_WIFI_TRUSTED -> {
                // No argument is read. The answer refers to whatever network the service considers
                // current.
                service.isCurrentWifiTrusted { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(
                                response.response
                            )
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " isCurrentWifiTrusted",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.ADD_CURRENT_WIFI_TRUSTED -> {
                // Acts on the current network without arguments. This differs from
                // ADD_TRUSTED_WIFI, which takes Wi-Fi and location maps from the caller.
                service.addCurrentWifiTrusted { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " addCurrentWifiTrusted",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.REMOVE_CURRENT_WIFI_TRUSTED -> {
                // Like the add branch, this takes no argument and replies with a fixed true on
                // success.
                service.removeCurrentWifiTrusted { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(
                                true
                            )
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " removeCurrentWifiTrusted",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.GET_CURRENT_WIFI_SSID -> {
                // The SSID is passed through as the service returns it, with no JSON encoding.
                service.getCurrentWifiSsid { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(
                                response.response
                            )
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " getCurrentWifiSsid",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.ADD_TRUSTED_WIFI -> {
                // Either value can be null if its map fails to parse, and both are passed to
                // addTrustedWifi without a null check. A missing argument is parsed from an empty
                // JSON object rather than skipped.
                val wifiInfoJson = extractObjectArg(call, "wifiInfo", WifiInfo::class.java)
                val locationJson = extractObjectArg(call, "location", Location::class.java)
                service.addTrustedWifi(wifiInfoJson, locationJson) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " addTrustedWifi",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.UPDATE_TRUSTED_WIFI_WITH_LOCATION -> {
                val wifiInfo = extractObjectArg(call, "wifiInfo", WifiInfo::class.java)
                val location = extractObjectArg(call, "location", Location::class.java)
                // Only the location is required here, and the Wi-Fi value is forwarded even when
                // null. A missing or unparsable location replies with code -1 and never calls the
                // service.
                if(location != null){
                    service.updateTrustedWifiWithLocation(wifiInfo, location) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> {
                                result.success(true)
                            }

                            is EvroVioResponse.Error -> {
                                result.error(
                                    getCode(response.error),
                                    response.error.message,
                                    null
                                )
                                Logger.debug(
                                    PluginTag.tag + " updateTrustedWifiWithLocation",
                                    response.error.message
                                )
                            }
                        }
                    }
                }

                else{
                    // Uses a fixed code and message, the same shape as the invalid lock mode
                    // reply.
                    result.error(
                        "-1",
                        "Invalid location argument",
                        null
                    )
                }
            }

            AppLockMethods.REMOVE_TRUSTED_WIFI -> {
                // Both values default to the empty string when absent or not Strings.
                val ssid = (call.argument<Any>("ssid") as? String) ?: ""
                val bssid = (call.argument<Any>("bssid") as? String) ?: ""
                // The service takes bssid first and ssid second, the reverse of the order the
                // arguments are read above.
                service.removeTrustedWifi(bssid, ssid) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)

                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " removeTrustedWifi",
                                response.error.message
                            )
                        }
                    }
                }
            }

            AppLockMethods.GET_TRUSTED_WIFIS -> {
                service.getTrustedWifis { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Trusted networks go back as a JSON array string of TrustedWifi
                            // objects, encoded the same way as the photo and app lists.
                            val type: ParameterizedType = Types.newParameterizedType(List::class.java, TrustedWifi::class.java)
                            val adapter = moshi.adapter<List<TrustedWifi>>(type)
                            result.success(adapter.toJson(response.response))
                            Logger.info(
                                PluginTag.tag + " getTrustedWifis listJson", adapter.toString()
                            )

                        }

                        is EvroVioResponse.Error -> {
                            result.error(
                                getCode(response.error),
                                response.error.message,
                                null
                            )
                            Logger.debug(
                                PluginTag.tag + " getTrustedWifis",
                                response.error.message
                            )
                        }
                    }
                }
            }

            else -> return false
        }
        // Every branch that reaches this point has either started a service call or already
        // replied with -1.
        return true
    }

    /**
     * Turns a map argument into a typed object by way of JSON. The map is wrapped in a JSONObject,
     * printed to a string, and parsed by the Moshi adapter for argTime. It returns null when
     * anything in that chain throws, and Moshi's fromJson may also return null on its own.
     */
    private fun <T : Any> extractObjectArg(
        call: MethodCall,
        argKey: String,
        argTime: Class<T>,
    ): T? {
        return try {
            // An absent key, or a value that is not a map, yields null here. That null is replaced
            // by an empty object so parsing still runs.
            val argMap = call.argument<Any>(argKey) as? Map<*, *>
            val argJson = if (argMap != null) JSONObject(argMap) else JSONObject()
            // The argument JSON is logged at info level before parsing, keyed by the argument
            // name.
            Logger.info(PluginTag.tag + " extractObjectArgFromMethodCall $argKey", argJson.toString())
            // Whether {} or a partial map parses depends on the adapter Moshi builds for the
            // class. Any exception from building or running the adapter is caught below.
            moshi.adapter(argTime).fromJson(argJson.toString())
        } catch (e: Exception) {
            // The exception is logged with the key and swallowed, so callers see only a null
            // result and decide for themselves how to reply.
            Logger.error(PluginTag.tag, "extractObjectArgFromMethodCall $argKey parse error", e)
            null
        }
    }
}
