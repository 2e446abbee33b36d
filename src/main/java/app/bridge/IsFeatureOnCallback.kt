/*
 * Turns the outcome of a ZenlaVex feature check into a single Flutter reply: a Boolean success is
 * passed back as is, while an error goes back as a Flutter error with its mapped code and message
 * and is also logged.
 */
package app.bridge

import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.ZenlaVexError
import io.flutter.plugin.common.MethodChannel

internal class IsFeatureOnCallback(private val result: MethodChannel.Result) :
    (EvroVioResponse<Boolean, ZenlaVexError>) -> Unit {
    override fun invoke(response: EvroVioResponse<Boolean, ZenlaVexError>) {
        when (response) {
            is EvroVioResponse.Success<Boolean> -> {
                result.success(response.response)
            }
            is EvroVioResponse.Error<ZenlaVexError> -> {
                // No details object is sent; Dart only sees the code and message.
                result.error(response.error.getCode(), response.error.message, null)
                // The log tag reads startZenlaVex even though this answers the feature check, so
                // search logs by that tag.
                Logger.error("${PluginTag.tag()} startZenlaVex", response.error.message)
            }
        }
    }
}
