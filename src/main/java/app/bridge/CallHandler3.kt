package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler contract of the scam alert SDK's calls.
 */
interface CallHandler3 {
    /** Return true if this handler recognised the method; the result may be answered later. */
    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean
}
