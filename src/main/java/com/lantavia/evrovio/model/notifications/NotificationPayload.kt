/*
 * Holds a notification's numeric id and timestamp text, plus an optional in-app id and JSON.
 */
package com.lantavia.evrovio.model.notifications

data class NotificationPayload(
    val notificationId: Int,
    val creationTimestamp: String,
    val inAppNotificationId: String? = null,
    val jsonData: String? = null
)
