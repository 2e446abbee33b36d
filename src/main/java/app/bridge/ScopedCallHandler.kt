/*
 * Contract for channel handlers that receive a CoroutineScope alongside each call and result.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

interface ScopedCallHandler {
    fun handleCall(call: MethodCall, result: MethodChannel.Result, dependencyContainer: CoroutineScope): Boolean
}
