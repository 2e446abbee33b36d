package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.app.Activity
import java.io.IOException

/**
 * Handler for MethodChannel commands that may need an [Activity] reference
 * (e.g. VPN permission request). Returns true if the call was handled.
 */
interface ActivityCommandHandler {
    /**
     * Checked IOException is declared so Java callers of this interface must handle it; a null
     * activity is allowed and each command decides what to do without one.
     */
    @Throws(IOException::class)
    fun handle(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean
}
