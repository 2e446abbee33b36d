/*
 * Answers a pending Flutter partner-login call: success sends its string map straight back to
 * Dart, and any other response gets a fixed error reply.
 */
package app.bridge

import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.epaassdk.core.EvroVioResponse
import io.flutter.plugin.common.MethodChannel

internal class PartnerLoginResultCallback(private val result: MethodChannel.Result) :
    (EvroVioResponse<Map<String, String>, BDEvrovioError>) -> Unit {
    override fun invoke(response: EvroVioResponse<Map<String, String>, BDEvrovioError>) {
        when (response) {
            is EvroVioResponse.Success<Map<String, String>> -> {
                result.success(response.response)
                Logger.debug("${PluginTag.tag()} partner login", "Partner Login successful")
            }
            else -> {
                // The error's own code and message are dropped, so Dart sees only code -1.
                result.error("-1", "Partner Login Failed", null)
                Logger.error("${PluginTag.tag()} partner login", "Partner Login Failed")
            }
        }

    }
}
