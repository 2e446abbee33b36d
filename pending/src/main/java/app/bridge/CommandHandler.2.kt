package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Contract for a handler that claims a method call by returning true and then owns its result.
 */
interface CommandHandler {
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean
}
