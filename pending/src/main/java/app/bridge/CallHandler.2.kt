package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles MethodCall calls
 */
interface CallHandler {
    /**
     * @param call assumed to not be null
     * @param result assumed to not be null
     */
    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean
}
