package com.lantavia.evrovio.model.settings.feature.account_privacy

import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.squareup.moshi.Moshi
import app.platform.Logger
import app.platform.PluginTag

/** The notifications shown when an account privacy scan completes, with leaks or safe. */
data class AccountPrivacyFeatureSettings(
        val scanCompletedWithLeaksNotificationSettings: NotificationSettings? = null,
        val scanCompletedSafeNotificationSettings: NotificationSettings? = null) {

    companion object {
        fun createSettings(accountPrivacySettingsJson: String?, moshi: Moshi): AccountPrivacyFeatureSettings? {
            Logger.debug(PluginTag.getTag(), "AccountPrivacyFeatureSettings - json: $accountPrivacySettingsJson")
            return accountPrivacySettingsJson?.let {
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
