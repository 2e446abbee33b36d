package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Plain handler contract for calls needing no extra context.
 *
 * Handles MethodCall calls
 */
interface CallHandler {
    /**
     * Return true if this handler was able, and chose, to handle the request.
     * @param call assumed to not be null
     * @param result assumed to not be null
     */
    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean
}
