package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Handler variant given the service's coroutine scope, for calls whose answers arrive later.
 */
interface ScopedCallHandler2 {
    /**
     * Returns true if the method was recognised; the result may be answered after returning.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result, dependencyContainer: CoroutineScope): Boolean
}
