package com.lantavia.evrovio.model.settings.feature.account_privacy

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.squareup.moshi.Moshi
import app.platform.Logger
import app.platform.PluginTag

/**
 * The notifications shown when an account privacy scan completes: one for a scan that found new
 * leaks, one for a safe scan. Either may be missing, and then that notification is not shown.
 */
data class AccountPrivacyFeatureSettings(
        val scanCompletedWithLeaksNotificationSettings: NotificationSettings? = null,
        val scanCompletedSafeNotificationSettings: NotificationSettings? = null) {

    companion object {
        fun createSettings(accountPrivacyFeatureSettingsJson: String?, moshi: Moshi): AccountPrivacyFeatureSettings? {
            Logger.debug(
                    PluginTag.getTag(),
                "AccountPrivacyFeatureSettings - json: " + accountPrivacyFeatureSettingsJson)
            // A null input returns null without parsing, like a malformed one.
            return accountPrivacyFeatureSettingsJson?.let {
                try {
                    moshi.adapter(AccountPrivacyFeatureSettings::class.java).fromJson(it)
                } catch (e: Exception) {
                    Logger.error(PluginTag.getTag(), "AccountPrivacyFeatureSettings parse error", e)
                    null
                }
            }
        }
    }

}
