package app.bridge

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler variant that also needs the current Activity to serve a call.
 */
interface ActivityCallHandler {
    fun handleCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean
}
