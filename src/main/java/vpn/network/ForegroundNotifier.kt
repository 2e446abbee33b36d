package vpn.network

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context

class ForegroundNotifier {
    /**
     * Notify system that we are foreground and post the corresponding [Notification]
     */
    fun showForegroundNotification(id: Int, notification: Notification, service: Service) {
        // The notification is posted before startForeground so it is visible even before the
        // service is promoted to foreground.
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)

        service.startForeground(id, notification)
    }
}
