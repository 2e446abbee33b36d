package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Interface for handling a single MethodChannel command.
 * Implementations should check [MethodCall.method], handle known commands, and call [MethodChannel.Result.success], [MethodChannel.Result.error], or [MethodChannel.Result.notImplemented].
 * **Return value:** Return `true` if you handled the call (including when you reply with error or notImplemented).
 * Return `false` if the method is not handled here.
 *
 * Contract for a handler that claims a method call by returning true and then owns its result.
 */
interface CommandHandler {
    /**
     * A false return lets the dispatcher try the next handler, so never reply on result and then
     * return false.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result): Boolean
}
