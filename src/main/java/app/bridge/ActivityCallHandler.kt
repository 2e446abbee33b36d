package app.bridge

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler variant that also needs the current Activity to serve a call.
 *
 * Handles MethodCall calls that have an associated Activity
 */
interface ActivityCallHandler {
    /**
     * @param call assumed to not be null
     * @param result assumed to not be null
     */
    fun handleCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean
}
