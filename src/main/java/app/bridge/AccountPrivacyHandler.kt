/*
 * Routes Account Privacy method-channel calls from Flutter to the AccountPrivacyClient service and
 * answers each one through its MethodChannel.Result. handle looks up the call's method name in
 * AccountPrivacyMethods. Each known case reads its arguments, starts an asynchronous service
 * request and returns true at once. Later, the service callback turns Success into result.success
 * and Error into result.error with the mapped code and message. Leak arguments are rebuilt from a
 * map through JSONObject and Moshi, and list and periodic-check replies go back as Moshi JSON
 * strings. Unmatched methods return false without touching result.
 */
package app.bridge

import antimalware2.AccountPrivacyClient
import app.platform.Logger
import app.platform.PluginTag
import app.settings.FeatureSettingsRepository
import com.lantavia.evrovio.model.OPAccountPrivacyPeriodicCheck
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.AccountPrivacyMethods
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.privacy.Leak
import com.lantavia.epaassdk.privacy.ListResponse
import com.squareup.moshi.Moshi
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Keeps no per-call state. The service does the work, moshi converts leaks and replies to and from
 * JSON, and featuresSettingsService only stores the scan-completed notification settings.
 */
class AccountPrivacyHandler(
    private val service: AccountPrivacyClient,
    private val moshi: Moshi,
    private val featuresSettingsService: FeatureSettingsRepository
) : CommandHandler {

    /**
     * Returns true for every recognised method, whether or not the service later reports success.
     * The reply to Dart comes from the service callback, not from this return value.
     */
    override fun handle(call: MethodCall, result: MethodChannel.Result): Boolean {
        // Names not matched by any case below fall to the else branch, which returns false and
        // sends no reply.
        when (AccountPrivacyMethods.fromString(call.method)) {
            AccountPrivacyMethods.ADD_ACCOUNT -> {
                // A missing or non-string email is not rejected. It is passed to the service as an
                // empty string, so this handler never refuses an email itself.
                val email: String = call.argument<Any>("email") as? String ?: ""
                service.addAccount(email) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug(PluginTag.getTag()+" addAccount", response.error.message)
                        }
                    }
                }
                // Returning before the callback runs is expected, because the Dart call stays
                // pending until result is answered inside the callback.
                return true
            }

            AccountPrivacyMethods.CHECK_AP_ANDROID -> {
                // A missing or non-Boolean flag defaults to false.
                val shouldCheckTimeLimit: Boolean = call.argument<Any>("shouldCheckTimeLimit") as? Boolean ?: false
                service.checkAccount(shouldCheckTimeLimit) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug(PluginTag.getTag()+" checkAPAndroid", response.error.message)
                        }
                    }
                }
                return true
            }

            AccountPrivacyMethods.SET_PERIODIC_CHECK -> {
                val status: Boolean = call.argument<Any>("status") as? Boolean ?: false
                // days stays null when it is absent or not an Int, for example when the channel
                // delivers a number too large for 32 bits as a Long. The null is passed through to
                // setPeriodicCheck rather than given a default.
                val days: Int? = call.argument<Any>("days") as? Int
                service.setPeriodicCheck(status, days) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug(PluginTag.getTag()+" setPeriodicCheck", response.error.message)
                        }
                    }
                }
                return true
            }

            AccountPrivacyMethods.SOLVE_LEAK -> {
                // Any failure while rebuilding the leak is logged and turned into null instead of
                // escaping handle, so the call is then answered below with code -1. Examples are a
                // map JSONObject cannot convert or JSON that Moshi cannot map onto Leak.
                val leak: Leak? = try {
                    val leakStr = call.argument<Any?>("leak")
                    val leakMap = leakStr as? Map<*, *>
                    // When the argument is absent or not a map, an empty JSON object is parsed
                    // instead. The Moshi adapter then decides whether that yields a Leak, null or
                    // an exception.
                    val leakJson = leakMap?.let { JSONObject(it) } ?: JSONObject()
                    Logger.info(PluginTag.getTag()+" solveLeak leakJson", leakJson.toString())
                    val adapter = moshi.adapter(Leak::class.java)
                    // Round-trips through a JSON string so that the map's keys are matched against
                    // Leak's Moshi field names.
                    adapter.fromJson(leakJson.toString())
                } catch (e: Exception) {
                    Logger.error(PluginTag.getTag()+" solveLeak ", "leak parse error", e)
                    null
                }
                // Only a successfully parsed leak reaches the service. Otherwise the caller gets
                // error code -1 at once and no service call is made.
                if (leak != null) {
                    Logger.info(PluginTag.getTag() + " solveLeak parsed leak object", AccountPrivacyClient.instance.describeLeak(leak))
                    service.solveLeak(leak) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> result.success(true)
                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(),
                                    response.error.message,
                                    null
                                )
                                Logger.debug(PluginTag.getTag()+" solveLeak", response.error.message)
                            }
                        }
                    }
                } else {
                    result.error("-1", "solveLeak Invalid Leak", null)
                    Logger.debug(PluginTag.getTag()+" solveLeak",  "solveLeak Invalid Leak" )
                }
                return true
            }

            AccountPrivacyMethods.UNSOLVE_LEAK -> {
                // Uses the same parsing as SOLVE_LEAK, so the two branches must change together if
                // Leak's JSON shape changes.
                val leak: Leak? = try {
                    val leakStr = call.argument<Any?>("leak")
                    val leakMap = leakStr as? Map<*, *>
                    val leakJson = leakMap?.let { JSONObject(it) } ?: JSONObject()
                    Logger.info(PluginTag.getTag()+" unsolve leakJson", leakJson.toString())
                    val adapter = moshi.adapter(Leak::class.java)
                    adapter.fromJson(leakJson.toString())
                } catch (e: Exception) {
                    Logger.error(PluginTag.getTag()+" unsolve ", "leak parse error", e)
                    null
                }
                if (leak != null) {
                    Logger.info(PluginTag.getTag() + " unsolve parsed leak object", AccountPrivacyClient.instance.describeLeak(leak))
                    service.unsolveLeak(leak) { response ->
                        when (response) {
                            is EvroVioResponse.Success -> result.success(true)
                            is EvroVioResponse.Error -> {
                                result.error(
                                    response.error.getCode(),
                                    response.error.message,
                                    null
                                )
                                Logger.debug(PluginTag.getTag()+" unsolve", response.error.message)
                            }
                        }
                    }
                } else {
                    result.error("-1", "unsolve Invalid Leak", null)
                    Logger.debug(PluginTag.getTag()+" unsolve", "solveLeak Invalid Leak")
                }
                return true
            }

            AccountPrivacyMethods.LIST_AP_ANDROID -> {
                // The success reply is a JSON string of the whole ListResponse rather than a map,
                // so the Dart side has to decode it.
                service.listAccounts() { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            val adapter = moshi.adapter(ListResponse::class.java)
                            val listJson = adapter.toJson(response.response)

                            result.success(listJson)
                            Logger.info(PluginTag.getTag()+" listAPAndroid listJson", "$listJson")
                        }
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug(PluginTag.getTag()+" listAPAndroid", response.error.message)
                        }
                    }
                }
                return true
            }

            AccountPrivacyMethods.REMOVE_ACCOUNT -> {
                val email: String = call.argument<Any>("email") as? String ?: ""
                service.removeAccount(email) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug(PluginTag.getTag()+" removeAccount", response.error.message)
                        }
                    }
                }
                return true
            }

            AccountPrivacyMethods.RESEND_VALIDATION -> {
                val email: String = call.argument<Any>("email") as? String ?: ""
                service.resendValidation(email) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug(PluginTag.getTag()+" resendValidation", response.error.message)
                        }
                    }
                }
                return true
            }

            AccountPrivacyMethods.VALIDATE_ACCOUNT -> {
                val email: String = call.argument<Any>("email") as? String ?: ""
                // The validation code is read from the key code, and both values default to empty
                // strings when they are missing.
                val validationCode: String = call.argument<Any>("code") as? String ?: ""
                service.validateAccount(email, validationCode) { response ->
                    when (response) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug(PluginTag.getTag()+" validateAccount", response.error.message)
                        }
                    }
                }
                return true
            }

            AccountPrivacyMethods.SETUP_SCAN_COMPLETED_NOTIFICATION_SETTINGS -> {
                val settings = call.argument<Any?>("settings")
                val settingsMap = settings as? Map<*, *>
                // A missing or non-map settings argument is skipped silently, and the call still
                // reports success below.
                settingsMap?.let {
                    val json = JSONObject(it)
                    featuresSettingsService.updateAccountPrivacySettings(json.toString())
                }
                // Answered synchronously, unlike the service-backed cases, because
                // updateAccountPrivacySettings is called here without a callback.
                result.success(true)
                return true
            }

            AccountPrivacyMethods.GET_PERIODIC_CHECK -> {
                service.getPeriodicCheck() { response ->
                    when (response) {
                        is EvroVioResponse.Success -> {
                            // The service returns a pair whose first and second values go, in that
                            // order, into the OPAccountPrivacyPeriodicCheck constructor. Swapping
                            // them would put each value under the other's JSON field.
                            val leakObj =
                                OPAccountPrivacyPeriodicCheck(response.response.first, response.response.second)
                            val resultText: String? =
                                moshi.adapter(OPAccountPrivacyPeriodicCheck::class.java)
                                    .toJson(leakObj)
                            // resultText is declared nullable and is sent to Dart unchanged.
                            result.success(resultText)
                            Logger.info(PluginTag.getTag()+" getPeriodicCheck json: ", "$resultText")
                        }

                        is EvroVioResponse.Error -> {
                            result.error(response.error.getCode(), response.error.message, null)
                            Logger.debug(PluginTag.getTag()+" getPeriodicCheck error: ", response.error.message)
                        }
                    }
                }
                return true
            }
            else -> return false
        }
    }
}
