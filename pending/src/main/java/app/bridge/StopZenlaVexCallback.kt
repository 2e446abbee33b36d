package app.bridge

import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.ZenlaVexError
import io.flutter.plugin.common.MethodChannel

/**
 * Stop gives no data back, so success is always reported as true.
 */
internal class StopZenlaVexCallback(private val result: MethodChannel.Result) :
    (EvroVioResponse<Unit, ZenlaVexError>) -> Unit {
    override fun invoke(response: EvroVioResponse<Unit, ZenlaVexError>) {
        when (response) {
            is EvroVioResponse.Success<Unit> -> {
                result.success(true)
            }
            is EvroVioResponse.Error<ZenlaVexError> -> {
                // Unlike the other callbacks, a failed stop is sent back but never logged.
                result.error(response.error.getCode(), response.error.message, null)
            }
        }
    }
}
