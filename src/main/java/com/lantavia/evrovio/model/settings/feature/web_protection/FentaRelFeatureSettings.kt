/*
 * Parses an optional JSON string into FentaRelFeatureSettings with Moshi. It logs the raw input
 * and returns null when the input is null or parsing throws.
 */
package com.lantavia.evrovio.model.settings.feature.web_protection

import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.squareup.moshi.Moshi

data class FentaRelFeatureSettings(
    val domainBlockedNotificationSettings: NotificationSettings? = null
) {

    companion object {

        fun createSettings(
            fentaRelFeatureSettingsJson: String?,
            moshi: Moshi
        ): FentaRelFeatureSettings? {
            // The input is logged before the null check, so a null argument logs as "json: null".
            Logger.d(PluginTag.tag, "FentaRelFeatureSettings - json: $fentaRelFeatureSettingsJson")
            return if (fentaRelFeatureSettingsJson != null) {
                try {
                    // fromJson can itself return null, for example for the JSON literal null, so a
                    // null result does not always mean an error.
                    moshi.adapter(FentaRelFeatureSettings::class.java)
                        .fromJson(fentaRelFeatureSettingsJson)
                } catch (e: Exception) {
                    Logger.e(PluginTag.tag, "FentaRelFeatureSettings parse error", e)
                    null
                }
            } else {
                null
            }
        }
    }
}
