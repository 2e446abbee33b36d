package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The plugin's handler type for scam alert: same contract as [CallHandler].
 */
interface CallHandler3 {
    /** Return true if this handler was able, and chose, to handle the request. */
    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean
}
