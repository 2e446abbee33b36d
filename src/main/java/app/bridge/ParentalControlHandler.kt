/*
 * Routes Flutter method-channel calls about parental-control profiles, reporting, extra time, the
 * PIN, permissions and notification settings to a ProfileController, then answers each call on the
 * channel's Result. handleCall turns the call name into a ParentalControlMethods value, reads and
 * coerces the arguments, and starts an asynchronous service method. That method's callback replies
 * once, either with a success value or with an error that carries the mapped code and message.
 * Profile objects are wrapped in OPProfileInfo and turned into JSON strings with Moshi before they
 * reach Flutter, and plain commands reply true. The Boolean return value only says whether the
 * name was recognised, because the reply itself usually comes later from a callback.
 */
package app.bridge

import android.app.Activity
import antimalware2.ProfileController
import app.events.adapters.BitmapCodec
import app.platform.Logger
import app.platform.PluginTag.TAG
import app.settings.FeatureSettingsRepository
import com.lantavia.evrovio.model.OPProfileInfo
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.ParentalControlMethods
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.pcaas.PermissionIdentifier
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * service carries out every profile and reporting operation, moshi builds the JSON adapters for
 * the replies, and featuresSettingsService is used only to store the ask-for-more-time
 * notification settings.
 */
internal class ParentalControlHandler(private val service: ProfileController, private val moshi: Moshi, private val featuresSettingsService: FeatureSettingsRepository) :
    ActivityCallHandler3 {
    /**
     * Returns true for every recognised method, even when the reply has not been sent yet, and
     * returns false without replying for any other name, so the caller must not treat true as
     * meaning that the operation succeeded.
     */
    override fun handleCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?
    ): Boolean {
        // The resolved enum value is kept in method so that every log line in the branches below
        // is tagged with the command name.
        return when (val method = ParentalControlMethods.fromString(call.method)) {
            ParentalControlMethods.GET_PROFILES -> {
                service.getProfiles { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Despite its name, size holds the reflective type
                            // List<OPProfileInfo>, which Moshi needs because the element type of a
                            // generic List is erased at runtime.
                            val size = Types.newParameterizedType(List::class.java,
                                OPProfileInfo::class.java
                            )
                            val adapter = moshi.adapter<List<OPProfileInfo>>(size)
                            // Each profile from the service is wrapped in OPProfileInfo before
                            // serialisation, and an empty list serialises to the JSON array [].
                            val profilesFlutter = response.response.map { OPProfileInfo(it) }
                            val profilesJson = adapter.toJson(profilesFlutter)
                            // Flutter receives a JSON string rather than a structured list, so the
                            // Dart side has to decode it.
                            result.success(profilesJson)
                            Logger.info("$TAG $method", profilesJson.toString())
                        }
                        is EvroVioResponse.Error -> {
                            // Every error branch in this handler reports the same way: the code
                            // from getCode, the error's message, and no details object.
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                // This true is returned right away, before the getProfiles callback has run.
                true
            }
            ParentalControlMethods.GET_PROFILE -> {
                // A missing or non-string profileId becomes the empty string and is passed to the
                // service without further checks. The same rule applies to the other profileId
                // arguments below.
                val profileId = (call.argument<Any>("profileId") as? String) ?: ""
                Logger.info("$TAG $method", "resolved call args > profileId: $profileId")
                service.getProfile(profileId) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            val adapter = moshi.adapter(OPProfileInfo::class.java)
                            val opProfile = OPProfileInfo(response.response)
                            val json = adapter.toJson(opProfile)
                            result.success(json)
                            Logger.info("$TAG $method", json.toString())
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.CREATE_PROFILE -> {
                val childFirstName = (call.argument<Any>("name") as? String) ?: ""
                // The argument is turned into text and then parsed, so 1700 gives 1700L, while a
                // missing value, a fractional number such as 1.5, or non-numeric text all give 0.
                val birthDateInSeconds = "${call.argument<Any>("birthday") ?: 0}".toLongOrNull() ?: 0
                // The image is used only when it arrives as a ByteArray, and any other type, or a
                // missing value, leaves it null.
                val image = call.argument<Any>("image") as? ByteArray

                // The bitmap is decoded only when image bytes are present, and the decoded result
                // is passed to the service as the avatar.
                val avatar = image?.let { BitmapCodec.decodeBitmap(it) }
                // The avatar is logged through its string form, not its raw bytes.
                Logger.info("$TAG $method", "resolved call args > childFirstName: $childFirstName, birthDate: $birthDateInSeconds, image: $avatar")

                service.createProfile(
                    firstName = childFirstName,
                    birthDate = birthDateInSeconds,
                    avatar = avatar
                ) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The service's profile is logged before it is converted, and the
                            // resulting JSON is logged again after the reply.
                            Logger.info("$TAG $method", response.response.toString())
                            val adapter = moshi.adapter(OPProfileInfo::class.java)
                            val opProfile = OPProfileInfo(response.response)
                            val json = adapter.toJson(opProfile)
                            result.success(json)
                            Logger.info("$TAG $method", json)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.UPDATE_PROFILE -> {
                val profileId = (call.argument<Any>("profileId") as? String) ?: ""
                // Unlike CREATE_PROFILE, fields that are absent stay null here, which lets the
                // service tell a field that was not supplied from one that was.
                val updatedName = call.argument<Any>("name") as? String
                // A missing birthday becomes the text "null", which fails to parse, so
                // updatedBirthDate stays null rather than falling back to 0. A fractional value
                // such as 1.5 also ends up null.
                val updatedBirthDate = "${call.argument<Any>("birthday")}".toLongOrNull()
                val updatedImage = call.argument<Any>("image") as? ByteArray

                val avatar = updatedImage?.let { BitmapCodec.decodeBitmap(it) }
                Logger.info("$TAG $method", "resolved call args > profileId: $profileId, name: $updatedName, birthday: $updatedBirthDate, image: $avatar")

                service.updateProfile(
                    profileId = profileId,
                    firstName = updatedName,
                    birthDate = updatedBirthDate,
                    avatar = avatar,
                ) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // An update replies only with true and does not send back the changed
                            // profile.
                            result.success(true)
                            Logger.info("$TAG $method", "success")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.DELETE_PROFILE -> {
                val profileId = (call.argument<Any>("profileId") as? String) ?: ""
                Logger.info("$TAG $method", "resolved call args > profileId: $profileId")
                // Deleting a profile replies true on success, and the same true-only reply is used
                // by the set-active, start, stop and VPN-permission commands.
                service.deleteProfile(profileId) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            Logger.info("$TAG $method", "success")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.SET_ACTIVE_PROFILE -> {
                val profileId = (call.argument<Any>("profileId") as? String) ?: ""
                Logger.info("$TAG $method", "resolved call args > profileId: $profileId")

                // The chosen profileId is sent as is, and an empty string reaches the service when
                // the argument was missing.
                service.setActiveProfile(profileId) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            Logger.info("$TAG $method", "success")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.GET_ACTIVE_PROFILE -> {
                service.getActiveProfile { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The raw response is logged before conversion, so each successful
                            // call writes two info lines.
                            Logger.info("$TAG $method", response.response.toString())
                            val adapter = moshi.adapter(OPProfileInfo::class.java)
                            val opProfile = OPProfileInfo(response.response)
                            val json = adapter.toJson(opProfile)
                            result.success(json)
                            Logger.info("$TAG getActiveProfile", json)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.GET_PROFILE_DAILY_REPORT -> {
                service.getProfileDailyReport { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The daily report is passed as the toString() form of the service
                            // response, so its format depends entirely on that type.
                            result.success(response.response.toString())
                            Logger.info("$TAG $method", response.response.toString())
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.GET_REQUIREMENTS_STATUS_ANDROID -> {
                service.getRequirementsStatus { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // Each status value is converted to Int and compared with 1, so 1
                            // becomes true, while 0 or 2 become false.
                            val adapted = response.response.map { it.first to (it.second.toInt() == 1) }

                            // Map values are boxed objects, so the boxed Boolean class is given as
                            // the value type argument of the adapter.
                            val adapter = moshi.adapter<Map<PermissionIdentifier, Boolean>>(
                                Types.newParameterizedType(Map::class.java,
                                    PermissionIdentifier::class.java, Boolean::class.javaObjectType
                                )
                            )
                            // associate builds the map in order, so if an identifier appears more
                            // than once, its last status wins.
                            val json = adapter.toJson(adapted.associate { it.first to it.second })

                            result.success(json)
                            Logger.info("$TAG $method", json.toString())
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.START_REPORTING -> {
                // Starting reporting replies with true only after the service callback reports
                // success.
                service.start { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            Logger.info("$TAG $method", "startReporting successful")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.STOP_REPORTING -> {
                service.stop { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            // The stop branch reuses the same success log text as the start
                            // branch.
                            Logger.info("$TAG $method", "startReporting successful")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.REQUEST_EXTRA_TIME -> {
                // A missing value, or one that does not parse as a whole number, falls back to
                // 3600. For example, 1800 gives 1800L, while null or 90.5 give 3600.
                val extraTime = "${call.argument<Any>("extraTime")}".toLongOrNull() ?: 3600L

                Logger.info("$TAG $method", "resolved call args > extraTime: $extraTime")

                service.requestExtraTime(extraTime) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The service response is sent as its toString() form, just as in the
                            // daily-report branch.
                            result.success(response.response.toString())
                            Logger.info("$TAG $method", response.response.toString())
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.GET_PIN -> {
                service.getPin { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The PIN is passed to Flutter unchanged, and only the word "success"
                            // is logged, not the PIN value.
                            result.success(response.response)
                            Logger.info("$TAG $method", "success")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.SETUP_ASK_FOR_MORE_TIME_NOTIFICATION_SETTINGS -> {
                // The cast yields null when settings is missing or is not a map, and in that case
                // nothing is stored.
                val settings = call.argument<Any>("settings") as? Map<*, *>
                settings?.let {
                    // The map is serialized to a JSON string because updateAskForMoreTimeNotifications takes
                    // the settings as a string.
                    val json = JSONObject(settings).toString()
                    featuresSettingsService.updateAskForMoreTimeNotifications(json)
                }
                // The call replies true in every case, including when no settings were supplied
                // and nothing was stored.
                result.success(true)
                true
            }
            ParentalControlMethods.REQUEST_VPN_PERMISSION -> {
                // Without an Activity the service is not called, and Flutter gets false rather
                // than an error.
                if (activity == null) {
                    result.success(false)
                    // The early return ends handleCall, and it returns true because a reply has
                    // already been sent.
                    return true
                }
                // The Activity is passed to the service, and the callback replies once the service
                // reports the outcome.
                service.requestVpnPermission(activity) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            result.success(true)
                            Logger.info("$TAG $method", "$method successful")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            ParentalControlMethods.PROFILE_INSTALLED -> {
                service.isProfileInstalled { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The installed-profile result is passed to Flutter as it is, and no
                            // success line is logged for this command.
                            result.success(response.response)
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug("$TAG $method", response.error.message)
                        }
                    }
                }
                true
            }
            else -> false
        }
    }
}
