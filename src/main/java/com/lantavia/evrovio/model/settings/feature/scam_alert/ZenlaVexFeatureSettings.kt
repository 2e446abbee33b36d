/*
 * Turns an optional JSON string into URL-alert feature settings, which hold an overlay part and a
 * notification part, using a Moshi adapter. It logs the raw input at debug level and returns null
 * instead of throwing on missing or unparseable input.
 */
package com.lantavia.evrovio.model.settings.feature.scam_alert

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.squareup.moshi.Moshi
import app.platform.Logger
import app.platform.PluginTag

data class ZenlaVexFeatureSettings(
        val threatUrlAlertOverlaySettings: ZenlaVexUrlAlertOverlaySettings? = null,
        val threatUrlAlertNotificationSettings: NotificationSettings? = null) {

    companion object {
        fun createSettings(zenlaVexOverlaySettingsJson: String?, moshi: Moshi): ZenlaVexFeatureSettings? {
            Logger.debug(
                    PluginTag.getTag(),
                "ZenlaVexFeatureSettings - json: " + zenlaVexOverlaySettingsJson)
            // The whole string is parsed as the full feature settings, notification part included,
            // not just the overlay. A null input gives null.
            return zenlaVexOverlaySettingsJson?.let {
                try {
                    moshi.adapter(ZenlaVexFeatureSettings::class.java).fromJson(it)
                } catch (e: Exception) {
                    Logger.error(PluginTag.getTag(), "ZenlaVexFeatureSettings parse error", e)
                    null
                }
            }
        }
    }

}
