/*
 * Holds a notification's id, texts, icon resource name and type, and channel settings, and builds
 * them from JSON with a Moshi adapter.
 */
package com.lantavia.evrovio.model.settings.common.notification

import com.squareup.moshi.Moshi
import app.platform.Logger
import app.platform.PluginTag

data class NotificationSettings(
    val id: Int,
    val title: String,
    val message: String,
    val iconResName: String,
    val iconResDefType: String,
    val channelSettings: NotificationChannelSettings
) {

    companion object {

        fun createSettings(notificationSettingsJson: String?, moshi: Moshi) : NotificationSettings? {
            Logger.debug(PluginTag.getTag(), "NotificationSettings - json: $notificationSettingsJson")
            return try {
                // A null JSON string skips parsing and returns null, and fromJson also returns
                // null for a JSON null literal.
                notificationSettingsJson?.let {
                    moshi.adapter(NotificationSettings::class.java).fromJson(it)
                }

            } catch (x: Exception) {
                Logger.error(PluginTag.getTag(), "NotificationSettings parse error", x)
                null
            }
        }
    }

}
