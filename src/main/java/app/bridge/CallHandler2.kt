package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler variant for calls that need neither an Activity nor a scope; the answer may come later.
 */
interface CallHandler2 {
    /**
     * Returns true if the method was recognised; the result may be answered after returning.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean
}
