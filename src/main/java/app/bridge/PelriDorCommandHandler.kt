/*
 * Routes Flutter method-channel calls to a PelriDorClient and relays each asynchronous outcome
 * back to Dart. The incoming method name is resolved to a PelriDorMethods command, the matching
 * client method is started with a callback, and that callback answers the MethodChannel.Result.
 * The answer is either a success carrying a boolean, a string or a JSON-array string, or an error
 * built from getCode() and the error message. Moshi is used only to turn list responses into JSON
 * strings. handleCall returns before any callback fires, so its Boolean only says whether the
 * command was recognised.
 */
package app.bridge

import antimalware2.PelriDorClient
import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.PelriDorMethods
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_ADD_EXCEPTION
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_DISABLE
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_ENABLE
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_GET_EXCEPTIONS
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_GET_MISSING_PERMISSIONS
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_GET_STATE
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_IS_AVAILABLE
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_IS_FEATURE_ON
import com.lantavia.evrovio.model.method.commands.PelriDorMethods.CMD_REMOVE_EXCEPTION
import com.lantavia.epaassdk.core.EvroVioResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Needs a client to carry out commands and a Moshi instance able to build List<String> adapters;
 * it holds no other state, so one instance can serve many calls.
 */
class PelriDorCommandHandler(
    private val service: PelriDorClient,
    private val moshi: Moshi
) : CallHandler {

    /**
     * Returns true for every recognised command as soon as the client call is started, not when it
     * finishes; the Dart side waits on result instead. For unmatched names it returns false and
     * leaves result untouched, so the caller can pass the call elsewhere.
     */
    override fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // The resolved command is kept in method so that the error logs below can name it.
        when (val method = PelriDorMethods.fromString(call.method)) {
            // A successful enable sends no data from the response to Dart; true only confirms
            // completion.
            CMD_ENABLE -> {
                service.enable { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        ).also {
                            // The error goes to Dart first and is then logged under the plugin tag
                            // followed by a space and the command, giving a tag such as "<tag>
                            // <command>".
                            Logger.log(PluginTag.tag + " $method", requestResult.error.message)
                        }
                    }
                }
            }
            // Same reply shape as enable: true on success, with nothing taken from the response.
            CMD_DISABLE -> {
                service.disable { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        ).also {
                            Logger.log(PluginTag.tag + " $method", requestResult.error.message)
                        }
                    }
                }
            }
            // Replies with the response's name string rather than the object itself, because the
            // standard channel codec carries only plain values.
            CMD_GET_STATE -> {
                service.getState { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> result.success(requestResult.response.name)
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        ).also {
                            Logger.log(PluginTag.tag + " $method", requestResult.error.message)
                        }
                    }
                }
            }
            CMD_GET_EXCEPTIONS -> {
                service.getExceptions { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> {
                            // A fresh List<String> adapter is built on each success; the
                            // parameterized type is needed because the element type of List is
                            // erased at runtime.
                            val listJsonAdapter = moshi.adapter<List<String>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    String::class.java
                                )
                            )
                            // The list goes back as a single JSON string, not as a channel list:
                            // the entries a and b become the text ["a","b"], and an empty response
                            // becomes "[]".
                            result.success(
                                listJsonAdapter.toJson(
                                    requestResult.response.map { it }
                                )
                            )
                        }
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        ).also {
                            Logger.log(PluginTag.tag + " $method", requestResult.error.message)
                        }
                    }
                }
            }

            // Each missing permission is reduced to its name before encoding, so Dart receives a
            // JSON array of names; unlike the other commands, an error here is returned without
            // being logged.
            CMD_GET_MISSING_PERMISSIONS -> {
                service.getMissingPermissions { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> {
                            val listJsonAdapter = moshi.adapter<List<String>>(
                                Types.newParameterizedType(
                                    List::class.java,
                                    String::class.java
                                )
                            )
                            result.success(
                                listJsonAdapter.toJson(
                                    requestResult.response.map { it.name }
                                )
                            )
                        }
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        )
                    }
                }
            }
            CMD_ADD_EXCEPTION -> {
                // packageName is read as Any and cast softly: if it is absent or not a String, the
                // client receives an empty string instead of the call failing.
                service.addException(call.argument<Any>("packageName") as? String ?: "") { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        ).also {
                            Logger.log(PluginTag.tag + " $method", requestResult.error.message)
                        }
                    }
                }
            }
            // Passes the client's response through unchanged, so it has to be a value the channel
            // codec can encode.
            CMD_IS_AVAILABLE -> {
                service.isAvailable { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> result.success(requestResult.response)
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        ).also {
                            Logger.log(PluginTag.tag + " $method", requestResult.error.message)
                        }
                    }
                }
            }
            // Like isAvailable, this replies with the raw response, and failures take the shared
            // error-and-log path.
            CMD_IS_FEATURE_ON -> {
                service.isFeatureOn { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> result.success(requestResult.response)
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        ).also {
                            Logger.log(PluginTag.tag + " $method", requestResult.error.message)
                        }
                    }
                }
            }
            CMD_REMOVE_EXCEPTION -> {
                // Uses the same argument handling as addException: a missing or non-String
                // packageName becomes an empty string.
                service.removeException(call.argument<Any>("packageName") as? String ?: "") { requestResult ->
                    when (requestResult) {
                        is EvroVioResponse.Success -> result.success(true)
                        is EvroVioResponse.Error -> result.error(
                            requestResult.error.getCode(),
                            requestResult.error.message,
                            null
                        ).also {
                            Logger.log(PluginTag.tag + " $method", requestResult.error.message)
                        }
                    }
                }
            }
            else -> return false
        }

        // Reached only after a command branch has started its client call; the reply to Dart
        // arrives later through result.
        return true
    }
}
