/*
 * Declares a contract for handlers of Flutter method calls that may need an Activity, plus an
 * entry point for activity results; both methods return a Boolean.
 */
package app.bridge

import android.app.Activity
import android.os.Bundle
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Handles activity-specific method calls. Also
 * reports onActivityResult result.
 */
interface ActivityCallHandler2 {
    /**
     * isFlutterCall defaults to true, so callers may leave it out; an external CoroutineScope is
     * always required.
     */
    fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        isFlutterCall: Boolean = true,
        externalScope: CoroutineScope
    ): Boolean
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?): Boolean
}
