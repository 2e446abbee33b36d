/*
 * Answers a pending Flutter token-login call when the login service reports back: success carries
 * no payload, so Dart receives true, while an error is forwarded with its mapped code and message;
 * both outcomes are logged under the login tag.
 */
package app.bridge

import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.epaassdk.core.EvroVioResponse
import io.flutter.plugin.common.MethodChannel

internal class LoginResultCallback(private val result: MethodChannel.Result) :
    (EvroVioResponse<Nothing, BDEvrovioError>) -> Unit {
    override fun invoke(response: EvroVioResponse<Nothing, BDEvrovioError>) {
        when (response) {
            is EvroVioResponse.Success<Nothing> -> {
                result.success(true)
                Logger.debug(tag = "${PluginTag.tag()} login", "Login successful")
            }
            is EvroVioResponse.Error<BDEvrovioError> -> {
                result.error(response.error.getCode(), response.error.message, null)
                Logger.error("${PluginTag.tag()} login", response.error.message)
            }
        }
    }
}
