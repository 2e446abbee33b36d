package com.lantavia.evrovio.model.notifications.account_privacy

/**
 * Tells the app whether the account privacy scan behind a notification found new leaks.
 */
data class AccountPrivacyScanNotificationPayload(
    val newLeaksFound: Boolean
)
