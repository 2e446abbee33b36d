/*
 * Handles two Connect API method-channel calls by reading host, service, method and params
 * arguments, passing them to a ServiceClient, and mapping the callback's response onto the Flutter
 * result. CLOUD_REQUEST calls callService directly on the calling thread. CLOUD_REQUEST_DO_REST
 * instead launches the call on Dispatchers.IO in the supplied scope and sends the reply from
 * Dispatchers.Main. Both paths treat a null response as an unknown error, code 200 with text as
 * success, code 200 without text as an unknown error carrying errorCode, and any other code as an
 * HTTP error. Unrecognised methods return false and leave the result untouched.
 */
package app.bridge

import antimalware2.ServiceClient
import com.lantavia.evrovio.model.error.EvrovioCommonErrorType
import com.lantavia.evrovio.model.method.commands.ConnectApiMethods
import app.platform.Logger
import app.platform.PluginTag
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles Connect API method calls
 */
class ConnectApiCallHandler(
    private val service: ServiceClient
): ScopedCallHandler {
    @Throws(JSONException::class)
    override fun handleCall(call: MethodCall, result: MethodChannel.Result, externalScope: CoroutineScope): Boolean {
        // fromString turns the channel method name into an enum value; any name it does not match
        // reaches the else branch and returns false.
        return when (ConnectApiMethods.fromString(call.method)) {
            ConnectApiMethods.CLOUD_REQUEST -> {
                // Missing or non-string arguments become empty strings instead of failing the
                // call, so the service may receive blank host, service or method values.
                val host = call.argument<Any>("host") as? String ?: ""
                val service = call.argument<Any>("service") as? String ?: ""
                val method = call.argument<Any>("method") as? String ?: ""
                val params =
                    (call.argument<Any>("params") as? Map<*, *>)?.let { JSONObject(it) } ?: JSONObject() // Let's have safe fallback
                // The this qualifier is needed because the local val service, the service-name
                // argument, shadows the ServiceClient property.
                this.service.callService(host, service, method, params) {
                    Logger.info("${PluginTag.tag} cloudRequest", "response code: ${it?.code}, plainTextResponse: ${it?.plainTextResponse}")
                    // A null response has no code to inspect, so it is reported as an unknown
                    // error with a fixed message.
                    if (it == null) {
                        result.error(
                            EvrovioCommonErrorType.UNKNOWN_ERROR.code,
                            "Error code -152",
                            null
                        )
                    } else when (it.code) {
                        // Only status 200 counts as success, and only when a plain-text body is
                        // present. For example, a 404 response is reported as "HTTP error code
                        // 404".
                        200 -> {
                            if (it.plainTextResponse != null) {
                                result.success(it.plainTextResponse)
                            } else {
                                result.error(
                                    EvrovioCommonErrorType.UNKNOWN_ERROR.code,
                                    "Error code " + it.errorCode,
                                    null
                                )
                            }
                        }
                        else -> result.error(EvrovioCommonErrorType.HTTP.code, "HTTP error code " + it.code, null)
                    }
                }
                // Returns true right away; the Flutter result is answered later from the service
                // callback.
                true
            }
            ConnectApiMethods.CLOUD_REQUEST_DO_REST -> {
                // Run the request off the main thread
                externalScope.launch(Dispatchers.IO) {
                    // Arguments are read inside the IO coroutine and use the same defaults as
                    // CLOUD_REQUEST. A missing or non-boolean doRest becomes false.
                    val host = call.argument<Any>("host") as? String ?: ""
                    val service = call.argument<Any>("service") as? String ?: ""
                    val method = call.argument<Any>("method") as? String ?: ""
                    val doRest = call.argument<Any>("doRest") as? Boolean ?: false
                    val params =
                        (call.argument<Any>("params") as? Map<*, *>)?.let { JSONObject(it) } ?: JSONObject() // Let's have safe fallback
                    // The labelled this reaches the ServiceClient property past the shadowing
                    // local val service.
                    this@ConnectApiCallHandler.service.callServiceRest(host, service, method, params, doRest) {
                        // Deliver the result on the main thread
                        externalScope.launch(Dispatchers.Main) {
                            Logger.info(
                                "${PluginTag.tag} cloudRequestDoRest",
                                "response code: ${it?.code}, plainTextResponse: ${it?.plainTextResponse}"
                            )
                            // Same response mapping as CLOUD_REQUEST, applied after switching back
                            // to the main dispatcher.
                            if (it == null) {
                                result.error(
                                    EvrovioCommonErrorType.UNKNOWN_ERROR.code,
                                    "Error code -152",
                                    null
                                )
                            } else when (it.code) {
                                200 -> {
                                    if (it.plainTextResponse != null) {
                                        result.success(it.plainTextResponse)
                                    } else {
                                        result.error(
                                            EvrovioCommonErrorType.UNKNOWN_ERROR.code,
                                            "Error code " + it.errorCode,
                                            null
                                        )
                                    }
                                }

                                else -> result.error(
                                    EvrovioCommonErrorType.HTTP.code,
                                    "HTTP error code " + it.code,
                                    null
                                )
                            }
                        }
                    }
                }
                // Returns true as soon as the coroutine is launched, before the request has run.
                true
            }
            else -> false
        }
    }
}
