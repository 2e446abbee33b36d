/*
 * Turns an optional JSON string into parental-control feature settings with a Moshi adapter. It
 * logs the raw input at debug level first, and it returns null instead of throwing when the input
 * is missing or cannot be parsed.
 */
package com.lantavia.evrovio.model.settings.feature.parentalcontrol

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.squareup.moshi.Moshi
import app.platform.Logger
import app.platform.PluginTag

data class ParentalControlFeatureSettings(
        val askForMoreTimeNotificationSettings: NotificationSettings? = null) {

    companion object {
        fun createSettings(parentalControlFeatureSettingsJson: String?, moshi: Moshi): ParentalControlFeatureSettings? {
            Logger.debug(
                    PluginTag.getTag(),
                "ParentalControlFeatureSettings - json: " + parentalControlFeatureSettingsJson)
            // A null input skips parsing and yields null, though the debug line above still runs.
            // A parse exception is logged and also yields null.
            return parentalControlFeatureSettingsJson?.let {
                try {
                    moshi.adapter(ParentalControlFeatureSettings::class.java).fromJson(it)
                } catch (e: Exception) {
                    Logger.error(PluginTag.getTag(), "ParentalControlFeatureSettings parse error", e)
                    null
                }
            }
        }
    }

}
