/*
 * Answers a pending Flutter logout call when the login service reports back: the payload-free
 * success becomes true for Dart, and an error becomes a Flutter error with its mapped code and
 * message; success is logged at debug level and failure at error level.
 */
package app.bridge

import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.epaassdk.core.EvroVioResponse
import io.flutter.plugin.common.MethodChannel

internal class LogoutResultCallback(private val result: MethodChannel.Result) :
    (EvroVioResponse<Nothing, BDEvrovioError>) -> Unit {
    override fun invoke(response: EvroVioResponse<Nothing, BDEvrovioError>) {
        when (response) {
            is EvroVioResponse.Success<Nothing> -> {
                result.success(true)
                Logger.debug(tag = "${PluginTag.tag()} logout", "Logout successful")
            }
            is EvroVioResponse.Error<BDEvrovioError> -> {
                result.error(response.error.getCode(), response.error.message, null)
                Logger.error("${PluginTag.tag()} logout", response.error.message)
            }
        }

    }
}
