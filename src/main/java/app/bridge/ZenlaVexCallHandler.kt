/*
 * Dispatches ZenlaVex method calls from Flutter to the ZenlaVex service or the feature settings
 * store and returns whether the method was recognised. Start, stop, the feature check and the
 * missing-permissions query reply later through callbacks and return at once; the two settings
 * updates instead fall out of the when to a shared immediate true reply.
 */
package app.bridge

import antimalware2.ZenlaVexApi
import app.settings.FeatureSettingsRepository
import com.lantavia.evrovio.model.error.mapper.getCode
import com.lantavia.evrovio.model.method.commands.ZenlaVexMethods
import com.lantavia.epaassdk.core.EvroVioResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

internal class ZenlaVexCallHandler(
    private val service: ZenlaVexApi,
    private val moshi: Moshi,
    private val featuresSettingsService: FeatureSettingsRepository
) :
    CallHandler3 {
    override fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (ZenlaVexMethods.fromString(call.method)) {
            ZenlaVexMethods.START_SCAM_ALERT -> {
                service.start(StartZenlaVexCallback(result))
                return true
            }
            ZenlaVexMethods.STOP_SCAM_ALERT -> {
                service.stop(StopZenlaVexCallback(result))
                return true
            }
            ZenlaVexMethods.IS_FEATURE_ON -> {
                service.checkFeatureOn(IsFeatureOnCallback(result))
                return true
            }
            ZenlaVexMethods.SETUP_THREAT_URL_ALERT_NOTIFICATION_SETTINGS -> {
                val settings =
                    call.argument<Any>("settings") as? Map<*, *>
                // A missing or non-map settings argument skips the update, yet the call still gets
                // true below.
                if (settings != null) {
                    // JSONObject serialises the map, so a map of key enabled to true is stored as
                    // the string {"enabled":true}.
                    featuresSettingsService.updateZenlaVexUrlAlertNotifications(
                        JSONObject(settings).toString()
                    )
                }
            }
            ZenlaVexMethods.GET_MISSING_PERMISSIONS -> {
                service.checkMissingPermissions { response ->
                    if (response is EvroVioResponse.Success) {
                        // Moshi encodes each missing permission's name as a JSON array string, so
                        // entries named A and B reach Dart as ["A","B"], not a list.
                        val missingPermissions = moshi.adapter<List<String>>(
                            Types.newParameterizedType(List::class.java, String::class.java)
                        ).toJson(
                            response.response.map { it.name }
                        )
                        result.success(missingPermissions)
                    } else if (response is EvroVioResponse.Error) {
                        result.error(response.error.getCode(), response.error.message, null)
                    }
                }
                return true
            }
            ZenlaVexMethods.SETUP_THREAT_URL_ALERT_OVERLAY_SETTINGS -> {
                val settings =
                    call.argument<Any>("settings") as? Map<*, *>
                // Same argument rule and conversion as above, stored as overlay settings instead.
                if (settings != null) {
                    featuresSettingsService.updateZenlaVexUrlAlertOverlay(
                        JSONObject(settings).toString()
                    )
                }
            }

            ZenlaVexMethods.NOT_SUPPORTED -> return false
        }
        // Only the two settings branches reach here; every other recognised method has already
        // returned.
        result.success(true)
        return true
    }
}
