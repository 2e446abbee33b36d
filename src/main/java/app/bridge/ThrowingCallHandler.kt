package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException

/**
 * Generic interface for handling method calls
 * Throws JSONException
 */
interface ThrowingCallHandler {
    /**
     * Lets implementations pass JSON parsing errors up to the caller instead of replying on the
     * result.
     */
    @Throws(JSONException::class)
    fun handleCallOrThrow(call: MethodCall, result: MethodChannel.Result): Boolean
}
