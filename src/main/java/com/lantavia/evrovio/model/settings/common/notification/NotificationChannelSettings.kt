/*
 * Identifies a notification channel by id, name and description, plus a badge flag.
 */
package com.lantavia.evrovio.model.settings.common.notification

data class NotificationChannelSettings(
    val id: String,
    val name: String,
    val description: String,
    val shouldShowBadge: Boolean,
)
