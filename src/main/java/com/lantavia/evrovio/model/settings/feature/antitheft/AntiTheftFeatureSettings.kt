/*
 * Wraps the optional alert-alarm overlay settings and builds them from JSON with a caller-supplied
 * Moshi instance; null input and parse failures are logged and turned into a null result.
 */
package com.lantavia.evrovio.model.settings.feature.antitheft

import com.squareup.moshi.Moshi
import app.platform.Logger
import app.platform.PluginTag

data class AntiTheftFeatureSettings(
    val alertAlarmOverlaySettings: AntiTheftAlertAlarmOverlaySettings? = null
) {
    companion object {
        fun createSettings(antiTheftFeatureSettingsJson: String?, moshi: Moshi) : AntiTheftFeatureSettings? {
            Logger.d(PluginTag.getTag(), "AntiTheftFeatureSettings - json: $antiTheftFeatureSettingsJson")
            antiTheftFeatureSettingsJson?.let {
                try {
                    val adapter = moshi.adapter(AntiTheftFeatureSettings::class.java)
                    // The adapter itself can also return null, for example when the JSON text is
                    // the literal null.
                    return adapter.fromJson(it)
                } catch (exc: Exception) {
                    Logger.e(PluginTag.getTag(), "AntiTheftFeatureSettings parse error", exc)
                    return null
                }
            }
            // Reached only when the JSON string passed in is null.
            return null
        }
    }
}
