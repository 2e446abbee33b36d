package app.notification.model

import android.app.Notification

/**
 * A foreground service's notification and its id.
 */
data class ServiceNotification(val id: Int, val notification: Notification)
