package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler contract of the app lock SDK's calls.
 */
interface CallHandler2 {
    /** Return true if this handler recognised the method; the result may be answered later. */
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean
}
