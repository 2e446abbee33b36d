/*
 * Routes Flutter method-channel calls for anti-theft features to an AntitheftManager and sends
 * each outcome back through the channel's Result. Every branch except feature-settings setup calls
 * one service method with a callback. On success the callback replies either with true or with the
 * service's response value; list responses are first turned into JSON strings with Moshi. On error
 * it replies with the error's code and message and then logs the operation name. handleCall
 * returns true once a call is accepted, even though most replies arrive later from callbacks, and
 * returns false for names it does not handle.
 */
package app.bridge

import android.app.Activity
import antimalware2.AntitheftManager
import app.platform.Logger
import app.platform.PluginTag
import app.settings.FeatureSettingsRepository
import com.lantavia.evrovio.model.error.mapper.code
import com.lantavia.evrovio.model.method.commands.AntiTheftMethods
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.PhotoDetails
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Handles antitheft method calls
 */
class AntiTheftHandler(private val service: AntitheftManager,
                       private val featuresSettingsService: FeatureSettingsRepository,
                       private val moshi: Moshi) : ActivityCallHandler {

    /**
     * The only unchecked cast is the settings argument to Map<String, Any?> in the
     * feature-settings branch. Because of type erasure, only the Map type is checked at runtime,
     * not the key or value types.
     */
    @Suppress("UNCHECKED_CAST")
    override fun handleCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean {
        // The when is used as a statement, so every branch that does not return falls through to
        // the final return true. The Result must still be answered exactly once, and for
        // service-backed branches that happens only inside the callback.
        when (AntiTheftMethods.fromString(call.method)) {
            // A successful clear replies with true rather than with any response payload. The same
            // pattern is used by every command-style branch below.
            AntiTheftMethods.CLEAR_SETTINGS -> service.clearSettings { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(true)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        // error.code comes from the extension imported from the error mapper
                        // package. The third argument, error details, is always null here, so
                        // Flutter receives only the code and message.
                        result.error(error.code, error.message, null)
                        // Logging happens after the reply. The tag is PluginTag.getTag() followed
                        // by a space and the operation name, so each failure can be told apart in
                        // the logs.
                        Logger.error(PluginTag.getTag() + " clearSettings", error.message)
                    }
                }
            }
            AntiTheftMethods.DELETE_SAVED_PHOTO -> {
                // The argument is read as Any and then safely cast. A missing or non-string value
                // becomes an empty string, which is passed to the service unchecked.
                val fileName=call.argument<Any>("fileName") as? String ?: ""
                service.deleteSavedPhoto(fileName) { responseResult ->
                    when (responseResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            val error = responseResult.error
                            result.error(error.code, error.message, null)
                            Logger.error(PluginTag.getTag() + " deleteSavedPhoto", error.message)
                        }
                    }
                }
            }
            // activity is nullable and forwarded as is. Whether a null activity succeeds or
            // produces an Error is left to the service.
            AntiTheftMethods.ENABLE_DEVICE_ADMIN -> service.enableDeviceAdmin(activity) { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(true)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " enableDeviceAdmin", error.message)
                    }
                }
            }
            AntiTheftMethods.GET_ALL_SAVED_PHOTOS -> service.getAllSavedPhotos { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> {
                        // A new adapter is built on every successful call. The parameterized type
                        // describes a list of PhotoDetails, so Moshi can serialise the generic
                        // element type.
                        val photoDetailsAdapter= moshi.adapter<List<PhotoDetails>>(
                            Types.newParameterizedType(MutableList::class.java, PhotoDetails::class.java)
                        )
                        // The reply is a JSON string, not a structured list, so the Dart side must
                        // decode it. For example, two saved photos produce a two-element JSON
                        // array and no photos produce "[]".
                        val toJson: String = photoDetailsAdapter.toJson(responseResult.response)
                        result.success(toJson);
                    }
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " getAllSavedPhotos", error.message)
                    }
                }
            }
            // The response value is passed straight to result.success. Its type must therefore be
            // one that the channel's codec can encode, because no conversion happens here.
            AntiTheftMethods.GET_DEVICE_ADMIN_STATE -> service.getDeviceAdminState { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " getDeviceAdminState", error.message)
                    }
                }
            }
            AntiTheftMethods.GET_MISSING_PERMISSIONS -> service.getMissingPermissions { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> {
                        val listAdapter= moshi.adapter<List<String>>(
                            Types.newParameterizedType(MutableList::class.java, String::class.java)
                        )
                        // map { it } copies the response into a plain List before encoding. For
                        // example, missing permissions A and B become the string ["A","B"].
                        val toJson: String = listAdapter.toJson(responseResult.response.map { it })
                        result.success(toJson);
                    }
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        // The log label here is getNeededPermissions, which differs from the
                        // service method name getMissingPermissions. Search logs for this label,
                        // not the method name.
                        Logger.error(PluginTag.getTag() + " getNeededPermissions", error.message)
                    }
                }
            }
            AntiTheftMethods.GET_SNAP_PHOTO_STATUS -> service.getSnapPhotoStatus { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " getSnapPhotoStatus", error.message)
                    }
                }
            }
            // The enum constant uses the singular PHOTO, while the service method and setter use
            // the plural "Photos". The log label uses the singular form.
            AntiTheftMethods.GET_UPLOAD_PHOTO_STATUS -> service.getUploadPhotosStatus { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " getUploadPhotoStatus", error.message)
                    }
                }
            }
            AntiTheftMethods.IS_DEVICE_LOCK_SCREEN_SET -> service.isDeviceLockScreenSet { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " isDeviceLockScreenSet", error.message)
                    }
                }
            }
            AntiTheftMethods.IS_LOCATE_ENABLED -> service.isLocateEnabled { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " isLocateEnabled", error.message)
                    }
                }
            }
            AntiTheftMethods.IS_LOCATION_ENABLED -> service.isLocationEnabled { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " isLocationEnabled", error.message)
                    }
                }
            }
            AntiTheftMethods.IS_LOCK_ENABLED -> service.isLockEnabled { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " isLockEnabled", error.message)
                    }
                }
            }
            AntiTheftMethods.IS_WIPE_ENABLED -> service.isWipeEnabled { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " isWipeEnabled", error.message)
                    }
                }
            }
            // Like the other query branches, this replies with whatever value the service returns
            // rather than with a fixed true.
            AntiTheftMethods.NEED_PERMISSIONS -> service.needPermissions { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(responseResult.response)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " needPermissions", error.message)
                    }
                }
            }
            AntiTheftMethods.SAVE_LOCATE_STATE -> {
                // A missing or non-boolean "enabled" argument becomes false. For example, the
                // string "true" fails the cast and turns the feature off instead of producing an
                // error. The same applies to the other enabled-flag branches.
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.saveLocateState(enabled) { responseResult ->
                    when (responseResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            val error = responseResult.error
                            result.error(error.code, error.message, null)
                            Logger.error(PluginTag.getTag() + " saveLocateState", error.message)
                        }
                    }
                }
            }
            AntiTheftMethods.SAVE_LOCK_STATE -> {
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.saveLockState(enabled) { responseResult ->
                    when (responseResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            val error = responseResult.error
                            result.error(error.code, error.message, null)
                            Logger.error(PluginTag.getTag() + " saveLockState", error.message)
                        }
                    }
                }
            }
            // saveSettings takes no arguments from the call. It acts only on state the service
            // already holds.
            AntiTheftMethods.SAVE_SETTINGS -> service.saveSettings { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(true)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " saveSettings", error.message)
                    }
                }
            }
            AntiTheftMethods.SAVE_WIPE_STATE -> {
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.saveWipeState(enabled) { responseResult ->
                    when (responseResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            val error = responseResult.error
                            result.error(error.code, error.message, null)
                            Logger.error(PluginTag.getTag() + " saveWipeState", error.message)
                        }
                    }
                }
            }
            AntiTheftMethods.SET_SNAP_PHOTO_STATUS -> {
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.setSnapPhotoStatus(enabled) { responseResult ->
                    when (responseResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            val error = responseResult.error
                            result.error(error.code, error.message, null)
                            Logger.error(PluginTag.getTag() + " setSnapPhotoStatus", error.message)
                        }
                    }
                }
            }
            AntiTheftMethods.SET_UPLOAD_PHOTO_STATUS -> {
                val enabled = call.argument<Any>("enabled") as? Boolean ?: false
                service.setUploadPhotosStatus(enabled) { responseResult ->
                    when (responseResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            val error = responseResult.error
                            result.error(error.code, error.message, null)
                            Logger.error(PluginTag.getTag() + " setUploadPhotoStatus", error.message)
                        }
                    }
                }
            }
            AntiTheftMethods.SET_SCREAM_SOUND_FILE_NAME -> {
                // This branch reads the key "assetsFileName", not the "fileName" key used for
                // photo deletion. A call that sends "fileName" here ends up passing an empty
                // string.
                val fileName = call.argument<Any>("assetsFileName") as? String ?: ""
                service.setScreamSoundFileName(fileName) { responseResult ->
                    when (responseResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            val error = responseResult.error
                            result.error(error.code, error.message, null)
                            Logger.error(PluginTag.getTag() + " setScreamSoundFileName", error.message)
                        }
                    }
                }
            }
            // The start and stop alert-sound branches take no arguments and reply with true on
            // success.
            AntiTheftMethods.START_ALERT_SOUND -> service.startAlertSound { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(true)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " startAlertSound", error.message)
                    }
                }
            }
            AntiTheftMethods.STOP_ALERT_SOUND -> service.stopAlertSound { responseResult ->
                when (responseResult) {
                    is EvroVioResponse.Success -> result.success(true)
                    is EvroVioResponse.Error -> {
                        val error = responseResult.error
                        result.error(error.code, error.message, null)
                        Logger.error(PluginTag.getTag() + " stopAlertSound", error.message)
                    }
                }
            }
            AntiTheftMethods.SETUP_ANTI_THEFT_FEATURE_SETTINGS -> {
                // If the "settings" argument is absent or not a map, the cast yields null and
                // nothing is stored. The call still reports success.
                val settingsArg = call.argument<Any>("settings") as? Map<String, Any?>
                if (settingsArg != null) {
                    // JSONObject(map).toString() turns the map into a JSON string before handing
                    // it to the repository. For example, a map with key a set to true becomes
                    // {"a":true}.
                    featuresSettingsService.updateAntiTheftSettings(JSONObject(settingsArg).toString())
                }
                // This branch replies at once rather than through a callback. It does not report
                // whether the repository update changed anything.
                result.success(true)
            }
            // Both NOT_SUPPORTED and any other value return false without touching result. The
            // call is left unanswered here, to be dealt with by whatever invoked handleCall.
            AntiTheftMethods.NOT_SUPPORTED -> return false
            else -> return false
        }
        // Reaching this line means a branch has accepted the call. It does not mean the service
        // has finished, because its reply may still be pending.
        return true
    }
}
