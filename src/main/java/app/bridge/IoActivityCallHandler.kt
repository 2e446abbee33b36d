/*
 * Declares a one-method contract for answering a Flutter method call with a nullable Activity,
 * letting IOException escape.
 */
package app.bridge

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException

/**
 * Handles IO call with Activity context.
 */
interface IoActivityCallHandler {

    @Throws(IOException::class)
    fun handleCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean
}
