/*
 * Replies to a pending Flutter request to start ZenlaVex: success becomes true for Dart, and an
 * error becomes a Flutter error with its mapped code and message, which is also logged.
 */
package app.bridge

import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.ZenlaVexError
import io.flutter.plugin.common.MethodChannel

internal class StartZenlaVexCallback(private val result: MethodChannel.Result) :
    (EvroVioResponse<Unit, ZenlaVexError>) -> Unit {
    override fun invoke(response: EvroVioResponse<Unit, ZenlaVexError>) {
        when (response) {
            is EvroVioResponse.Success<Unit> -> {
                // The Unit payload holds nothing, so a fixed true acknowledges the start.
                result.success(true)
            }
            is EvroVioResponse.Error<ZenlaVexError> -> {
                result.error(response.error.getCode(), response.error.message, null)
                // The log tag reads stopZenlaVex even though this answers start.
                Logger.error("${PluginTag.tag()} stopZenlaVex", response.error.message)
            }
        }
    }
}
