package app.config

import android.app.Notification

/**
 * A notification the VPN service shows in a given state, with the id it is shown under.
 */
data class NotificationProvider(
    val notificationId: Int,
    val notification: Notification
)
