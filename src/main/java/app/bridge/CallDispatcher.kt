/*
 * Contract for code that may answer a Flutter method-channel call, returning whether it took the
 * call.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface CallDispatcher {
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean
}
