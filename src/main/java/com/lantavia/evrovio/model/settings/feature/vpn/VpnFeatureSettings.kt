/*
 * Holds the VPN feature's settings: an unsecured Wi-Fi protection flag, three sets of connection
 * options and five notification settings. It builds them from JSON through Moshi.
 */
package com.lantavia.evrovio.model.settings.feature.vpn

import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.model.vpn.OPConnectionOptions
import com.squareup.moshi.Moshi

data class VpnFeatureSettings(
    val isUnsecuredWifiProtectionActive: Boolean? = false,
    val draftConnectionOptions: OPConnectionOptions? = null,
    val activeConnectionOptions: OPConnectionOptions? = null,
    val defaultConnectionOptions: OPConnectionOptions? = null,
    val networkConnectionIsNotSafeDetectedNotificationSettings: NotificationSettings? = null,
    val networkConnectionIsSafeDetectedNotificationSettings: NotificationSettings? = null,
    val disconnectedByErrorNotificationSettings: NotificationSettings? = null,
    val disconnectedByOtherAppNotificationSettings: NotificationSettings? = null,
    val connectionStateNotificationSettings: NotificationSettings? = null
) {
    companion object {

        /**
         * Returns null when the JSON is null or when parsing throws, so callers must handle a
         * missing result. The raw JSON is logged at debug level first.
         */
        fun createSettings(vpnFeatureSettingsJson: String?, moshi: Moshi): VpnFeatureSettings? {
            Logger.debug(PluginTag.tag(), "VpnFeatureSettings - json: $vpnFeatureSettingsJson")
            var settings: VpnFeatureSettings? = null
            if (vpnFeatureSettingsJson != null) {
                try {
                    val adapter = moshi.adapter(VpnFeatureSettings::class.java)
                    // Moshi's fromJson can also give null, for example for the JSON literal null.
                    settings = adapter.fromJson(vpnFeatureSettingsJson)
                } catch (e: Exception) {
                    // Any exception is logged and swallowed, which leaves settings null.
                    Logger.error(PluginTag.tag(), "VpnFeatureSettings parse error", e)
                }
            }
            return settings
        }
    }
}
