package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Generic interface for handling method calls
 */
interface MethodCallHandler {
    /**
     * Returns true if the method was recognised and answered.
     */
    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean
}
