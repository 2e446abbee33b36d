/*
 * Routes Karma method-channel calls to a KarmaManager, turning Flutter arguments into typed values
 * and answering the result for each call. Config and circuit-breaker payloads arrive as maps, are
 * written out as JSON text and decoded with Moshi. A parse failure is logged and reported as an
 * error on the result instead of being thrown. Init and dispose reply from the manager's
 * completion callback, while flush, the reporting check, the analytics toggle and the tracking
 * calls reply right after the manager call returns. Every recognised method returns true and any
 * other method returns false.
 */
package app.bridge

import android.content.Context
import antimalware2.KarmaManager
import com.lantavia.evrovio.model.method.commands.KarmaMethods
import com.lantavia.karma.KarmaConfig
import app.platform.Logger
import app.platform.PluginTag
import app.circuitbreaker.CircuitBreakerEvent
import com.squareup.moshi.Moshi
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * Handles Karma method calls
 */
internal class KarmaCallHandler(
    private val service: KarmaManager,
    private val context: Context,
    private val moshi: Moshi
) : MethodCallHandler {
    /**
     * Parse function, which parses call method and arguments and
     * calls Karma service functions accordingly
     * Returns true if KARMA was handled as a method, false otherwise
     */
    override fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        // Each branch returns explicitly; an unmatched method name falls through to the else
        // branch and returns false without touching the result.
        when (KarmaMethods.fromString(call.method)) {
            KarmaMethods.INIT_KARMA -> {
                // Stays null if building the JSON or decoding throws, or if Moshi returns null; a
                // null value selects the invalid-config branch below.
                var karmaConfig: KarmaConfig? = null
                try {
                    // The cast does not check the map's type arguments at runtime. A value that is
                    // absent or not a map yields null, and an empty JSONObject is decoded instead.
                    val karmaConfigObject =
                        call.argument<Any>("karmaConfig") as? Map<String, Any>
                    val karmaConfigJson = if (karmaConfigObject != null) {
                        JSONObject(karmaConfigObject)
                    } else {
                        JSONObject()
                    }
                    Logger.info("${PluginTag.tag} initKarma karmaConfig", karmaConfigJson.toString())

                    // Convert the Flutter config map into a KarmaConfig through Moshi
                    karmaConfig = moshi.adapter(KarmaConfig::class.java).fromJson(karmaConfigJson.toString())

                } catch (e: Exception) {
                    // Any exception from JSON building or decoding is caught here, so the call
                    // still gets an error reply instead of crashing the handler.
                    Logger.error("${PluginTag.tag} initKarma ", "initKarma parse error", e)
                }

                if (karmaConfig != null) {
                    // A missing or non-boolean isStaging is passed to initKarma as false.
                    val isStaging = call.argument<Any>("isStaging") as? Boolean
                    // The reply comes from the completion callback: true sends success(true),
                    // false sends error code "-1".
                    service.initKarma(context, karmaConfig, isStaging ?: false) {
                        if (it) {
                            result.success(true)
                            Logger.info("${PluginTag.tag} initKarma", "Karma Initialization successful")
                        } else if (!it) {
                            result.error("-1", "Karma Initialization failed", null)
                            Logger.debug("${PluginTag.tag} initKarma", "Karma Initialization failed")
                        }
                    }
                } else {
                    result.error("-1", "Karma Invalid KarmaConfig", null)
                    Logger.debug("${PluginTag.tag} initKarma", "Karma Invalid KarmaConfig")
                }

                // Returns true even when the config was invalid, because an error reply has
                // already been sent in that case.
                return true
            }
            KarmaMethods.DISPOSE_KARMA -> {
                // Like init, dispose answers the result only from its callback, with success(true)
                // or error code "-1".
                service.dispose {
                    if(it){
                        result.success(true)
                        Logger.info("${PluginTag.tag} disposeKarma", "Karma Dispose successful")
                    }else if (!it){
                        result.error("-1", "Karma Dispose failed", null)
                        Logger.debug("${PluginTag.tag} disposeKarma", "Karma Dispose failed")
                    }
                }
                return true
            }
            KarmaMethods.FLUSH_KARMA -> {
                // flush has no result of its own, so success(true) is sent once the call returns
                // without throwing.
                service.flush()
                Logger.info("${PluginTag.tag} flushKarma", "Karma flush successful")
                result.success(true)
                return true
            }
            KarmaMethods.IS_KARMA_REPORTS_ENABLED -> {
                // The Boolean from isReportingEnabled is passed straight to Flutter as the success
                // value.
                val isKarmaReportsEnabled = service.isReportingEnabled()
                result.success(isKarmaReportsEnabled)
                Logger.info("${PluginTag.tag} isKarmaReportsEnabled", "Karma isKarmaReportsEnabled: $isKarmaReportsEnabled")
                return true
            }
            KarmaMethods.ON_CIRCUIT_BREAKER_EVENT ->{
                // Follows the INIT_KARMA pattern: the map argument goes to JSON and then to a
                // CircuitBreakerEvent, and a null value means parsing failed.
                var eventObject: CircuitBreakerEvent? = null
                try {
                    val circuitBreakerEventObject =
                        call.argument<Any>("event") as? Map<String, Any>
                    val circuitBreakerEventJson = if (circuitBreakerEventObject != null) {
                        JSONObject(circuitBreakerEventObject)
                    } else {
                        JSONObject()
                    }
                    Logger.info("${PluginTag.tag} onCircuitBreakerEvent eventJson", circuitBreakerEventJson.toString())

                    eventObject = moshi.adapter(CircuitBreakerEvent::class.java).fromJson(circuitBreakerEventJson.toString())

                } catch (e: Exception) {
                    Logger.error("${PluginTag.tag} onCircuitBreakerEvent ", "onCircuitBreakerEvent parse error", e)
                }

                if(eventObject != null){
                    // The event is forwarded before success is sent, and formatCircuitBreakerEvent
                    // produces the log text.
                    service.onCircuitBreakerEvent(eventObject)
                    result.success(true)
                    Logger.info("${PluginTag.tag} onCircuitBreakerEvent parsed event object", KarmaManager.formatCircuitBreakerEvent(eventObject))
                }else{
                    result.error("-1", "Karma Invalid CircuitBreakerEvent", null)
                    Logger.debug("${PluginTag.tag} onCircuitBreakerEvent","Karma Invalid CircuitBreakerEvent")
                }
                return true
            }
            KarmaMethods.SET_KARMA_ANALYTICS_COLLECTION_ENABLED -> {
                // A null or non-boolean state turns analytics collection off, because the value
                // falls back to false.
                val state = call.argument<Any>("state") as? Boolean
                service.setAnalyticsCollectionEnabled(state ?: false)
                result.success(true)
                Logger.info("${PluginTag.tag} setKarmaAnalyticsCollectionEnabled ", "incoming state: ${state ?: false}")
                return true
            }
            KarmaMethods.TRACK_EVENT -> {
                // eventName defaults to an empty string, extra may stay null and is passed through
                // unchanged, and sendEvenIfAurOff defaults to false.
                val eventName = call.argument<Any>("eventName") as? String ?: ""
                val extra = call.argument<Any>("extra") as? Map<String, String>
                val sendEvenIfAurOff = call.argument<Any>("sendEvenIfAurOff") as? Boolean ?: false
                service.trackEvent(eventName, extra, sendEvenIfAurOff)
                result.success(true)
                Logger.info("${PluginTag.tag} trackEvent ", "trackEvent eventName: $eventName, extra: $extra, sendEvenIfAurOff: $sendEvenIfAurOff")
                return true
            }
            KarmaMethods.TRACK_EVENT_NOW -> {
                // Reads the same arguments with the same defaults as TRACK_EVENT; the only
                // difference is that trackEventNow is called instead of trackEvent.
                val eventName = call.argument<Any>("eventName") as? String ?: ""
                val extra = call.argument<Any>("extra") as? Map<String, String>
                val sendEvenIfAurOff = call.argument<Any>("sendEvenIfAurOff") as? Boolean ?: false
                service.trackEventNow(eventName, extra, sendEvenIfAurOff)
                result.success(true)
                Logger.info("${PluginTag.tag} trackEventNow ", "trackEventNow eventName: $eventName, extra: $extra, sendEvenIfAurOff: $sendEvenIfAurOff")
                return true
            }
            KarmaMethods.TRACK_SETTINGS_CHANGED -> {
                // All six string arguments fall back to an empty string when they are missing or
                // not strings.
                val feature = call.argument<Any>("feature") as? String ?: ""
                val settingName = call.argument<Any>("settingName") as? String ?: ""
                val settingNewValue = call.argument<Any>("settingNewValue") as? String ?: ""
                val reason = call.argument<Any>("reason") as? String ?: ""
                val settingOldValue = call.argument<Any>("settingOldValue") as? String ?: ""
                val source = call.argument<Any>("source") as? String ?: ""
                val sendEvenIfAurOff = call.argument<Any>("sendEvenIfAurOff") as? Boolean ?: false

                // The arguments are positional, with the new value before the reason and the old
                // value after it, so this order must match trackSettingsChange's parameter order.
                service.trackSettingsChange(feature, settingName, settingNewValue, reason, settingOldValue, source, sendEvenIfAurOff)
                result.success(true)
                Logger.info("${PluginTag.tag} trackEventNow ", "trackSettingsChanged feature: $feature, settingName: $settingName, settingNewValue: $settingNewValue, reason: $reason, settingOldValue: $settingOldValue, source: $source sendEvenIfAurOff: $sendEvenIfAurOff")
                return true
            }
            // No matching handled, return false
            else -> return false
        }
    }
}
