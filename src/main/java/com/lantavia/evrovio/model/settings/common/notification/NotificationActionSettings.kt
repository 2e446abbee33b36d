/*
 * Describes one notification action: an optional icon resource id, an optional title and a
 * required PendingIntent.
 */
package com.lantavia.evrovio.model.settings.common.notification

import android.app.PendingIntent

data class NotificationActionSettings(
    val iconRes: Int? = null,
    val title: String?,
    val pendingIntent: PendingIntent
)
