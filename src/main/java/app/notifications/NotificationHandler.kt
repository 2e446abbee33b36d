package app.notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import app.evrovio.ServiceSettingsStore
import app.platform.Logger
import app.platform.NotificationHelper
import app.platform.PluginTag
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.squareup.moshi.Moshi

class NotificationHandler(context: Context,
                          private val offlineServiceSettingsStoreManager: ServiceSettingsStore,
                          private val moshi: Moshi) {

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private var cachedNotification: Notification? = null
    private var settings: NotificationSettings? = null
    private var active: Boolean = true

    fun areNotificationsEnabled(): Boolean {
        val areNotificationsOn = notificationManager.areNotificationsEnabled()
        Logger.info(PluginTag.tag, "areNotificationsEnabled: $areNotificationsOn")
        return areNotificationsOn
    }

    @SuppressLint("MissingPermission")
    fun showNotification(context: Context, notification: Notification?, notificationId: Int) {
        // Posts only when the system allows notifications, the user preference held in active is
        // on, and a notification was supplied; otherwise the call is silently dropped.
        if (areNotificationsEnabled() && active && notification != null) {
            NotificationManagerCompat.from(context).notify(notificationId, notification)

        }
    }

    fun buildNotification(context: Context): Notification? {
        val builtNotification = settings?.let {
            with(it) {
                NotificationHelper.buildPermanentNotification(
                    context,
                    title,
                    message,
                    iconResName,
                    iconResDefType,
                    channelSettings,
                    300
                )
            }
        }

        // A failed or skipped build keeps the previous notification, so callers get the last good
        // one instead of null once any build has succeeded.
        builtNotification?.let { cachedNotification = builtNotification }

        // Null only when no build has ever succeeded, for example before loadSettings or when the
        // settings JSON is missing.
        return cachedNotification
    }


    fun getSettings() = settings

    /**
     * Replaces settings on every call; active is reloaded from the store, overriding any earlier
     * setEnabled value kept only in memory.
     */
    fun loadSettings(intent: Intent) {
        val permanentServiceNotificationJson =
            intent.getStringExtra("permanentServiceNotificationSettings")
        settings =
            NotificationSettings.createSettings(permanentServiceNotificationJson, moshi)

        active = offlineServiceSettingsStoreManager.isUserNotificationsPermissionPreferred()
    }

    fun isNotificationActive(notificationId: Int): Boolean =
        notificationManager.activeNotifications.firstOrNull { it.id == notificationId }?.notification != null


    fun cancelNotification(notificationId: Int) {
        notificationManager.cancel(notificationId)
    }

    /**
     * Updates the in-memory flag and persists it, so the next loadSettings reads the same value
     * back.
     */
    fun setEnabled(isEnabled: Boolean) {
        active = isEnabled
        offlineServiceSettingsStoreManager.setUserNotificationsPermission(isEnabled)
    }

}
