package app.bridge

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handler contract of the parental control SDK's calls, given the current Activity if any.
 */
interface ActivityCallHandler3 {
    fun handleCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean
}
