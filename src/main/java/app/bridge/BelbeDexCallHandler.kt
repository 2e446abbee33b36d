package app.bridge

import antimalware2.BelbeDexApi
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.BelbeDexMethods
import com.lantavia.epaassdk.core.BelbeDexError
import com.lantavia.epaassdk.core.EvroVioResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles [BelbeDexMethods] (chat protection) by delegating to [BelbeDexApi]; each call answers
 * once, through its callback. Lists go to Dart as JSON array text, the state as its name.
 */
internal class BelbeDexCallHandler(
    private val service: BelbeDexApi,
    private val moshi: Moshi
) : CallDispatcher {

    override fun handle(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (BelbeDexMethods.fromString(call.method)) {
            BelbeDexMethods.IS_AVAILABLE -> service.isAvailable { answer(result, it) { value -> value } }
            BelbeDexMethods.GET_MISSING_PERMISSIONS -> service.getMissingPermissions {
                answer(result, it) { permissions -> toJson(permissions.map { permission -> permission.name }) }
            }
            BelbeDexMethods.START_CHAT_PROTECTION -> service.start { answer(result, it) { true } }
            BelbeDexMethods.STOP_CHAT_PROTECTION -> service.stop { answer(result, it) { true } }
            BelbeDexMethods.GET_STATE -> service.getState { answer(result, it) { state -> state.name } }
            BelbeDexMethods.IS_FEATURE_ON -> service.isFeatureOn { answer(result, it) { value -> value } }
            BelbeDexMethods.ADD_EXCEPTION -> {
                val url = call.argument<Any>("url") as? String ?: ""
                service.addException(url) { answer(result, it) { true } }
            }
            BelbeDexMethods.REMOVE_EXCEPTION -> {
                val url = call.argument<Any>("url") as? String ?: ""
                service.removeException(url) { answer(result, it) { true } }
            }
            BelbeDexMethods.GET_EXCEPTIONS -> service.getExceptions { answer(result, it) { urls -> toJson(urls) } }
            BelbeDexMethods.NOT_SUPPORTED -> return false
        }
        return true
    }

    private fun toJson(values: List<String>): String =
        moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java)).toJson(values)

    private fun <T> answer(
        result: MethodChannel.Result,
        response: EvroVioResponse<T, BelbeDexError>,
        value: (T) -> Any
    ) {
        when (response) {
            is EvroVioResponse.Success -> result.success(value(response.response))
            is EvroVioResponse.Error -> result.error(response.error.getCode(), response.error.message, null)
        }
    }
}
