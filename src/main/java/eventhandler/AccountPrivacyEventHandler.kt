/*
 * Reacts to the account privacy scan-completed event by showing an in-app notification and a
 * system notification, whose settings depend on whether new leaks were found. handleEvent filters
 * events by class name, then handleOnScanCompletedAction runs under a mutex. It debounces repeats
 * through shouldHandle and lastEventTimeMillis, parses the event JSON and asks
 * createScanCompletedNotification to build the notification. Any failure along this path is logged
 * and the event is dropped.
 */
package eventhandler

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import app.inapp.InAppNotificationsManager
import app.notifications.NotificationHandler
import app.platform.Logger
import app.platform.NotificationHelper
import app.platform.PluginTag
import app.settings.FeatureSettingsRepository
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.notifications.account_privacy.AccountPrivacyScanNotificationPayload
import com.lantavia.epaassdk.privacy.ACCOUNT_PRIVACY
import com.squareup.moshi.Moshi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AccountPrivacyEventHandler(
        private val context: Context,
        private val moshi: Moshi,
        private val featuresSettingsService: FeatureSettingsRepository,
        private val evrovioNotificationsManager: NotificationHandler,
        private val inAppNotificationsManager: InAppNotificationsManager
) : EventHandler {
    /**
     * Time of the last event accepted for handling; it is null until the first one, which
     * shouldHandle always lets through.
     */
    private var lastEventTimeMillis: Long? = null

    // avoid creating multiple notifications if we have pending event processing.
    private val debounceIntervalMillis = 1000L

    /**
     * Serialises handleOnScanCompletedAction so that checking and updating lastEventTimeMillis
     * cannot interleave between concurrent events.
     */
    private val mutex = Mutex()

    /**
     * Triggers when the onScanCompleted event is received from Account Privacy
     */
    override suspend fun handleEvent(
            eventId: String,
            eventModelJson: String,
            inForeground: Boolean,
            eventEmitter: (suspendEvent: EventContainerModel, suspendInForeground: Boolean) -> Unit
    ) {
        // Matching is on the fully qualified class name of the scan-completed event; every other
        // id is ignored.
        if (eventId == ACCOUNT_PRIVACY.EVT_ON_SCAN_COMPLETED::class.java.name)
            handleOnScanCompletedAction(eventModelJson, context, eventEmitter)
    }

    private fun createScanCompletedNotification(context: Context, newLeaksFound: Boolean, eventEmitter: (suspendEvent: EventContainerModel, suspendInForeground: Boolean) -> Unit): Pair<Notification, Int>? {


        // Get the message and the notification settings that are defined from another place
        val settings = featuresSettingsService.getAccountPrivacyFeatureSettings()
        // Leak and safe results read different settings; if the chosen one is missing, nothing is
        // shown at all, not even the in-app notification.
        val notificationSettings = if (newLeaksFound) {
            settings.scanCompletedWithLeaksNotificationSettings
        } else {
            settings.scanCompletedSafeNotificationSettings
        }
        if (notificationSettings == null) {
            if (newLeaksFound) {
                Logger.debug("${PluginTag.getTag()} createOrUpdateScanCompletedNotification", "failed - notification settings for scan with leaks not available")
            } else {
                Logger.debug("${PluginTag.getTag()} createOrUpdateScanCompletedNotification", "failed - notification settings for scan safe not available")
            }
            return null
        }

        val importance = if (newLeaksFound) NotificationManager.IMPORTANCE_MAX else NotificationManager.IMPORTANCE_LOW
        val notificationPayload = AccountPrivacyScanNotificationPayload(newLeaksFound)


        // The scan payload is serialised to JSON and nested inside a NotificationPayload, which is
        // serialised again and carried by the pending intent.
        val notificationPayloadJson = moshi.adapter(AccountPrivacyScanNotificationPayload::class.java).toJson(notificationPayload)
        val containerModel = NotificationPayload(
                notificationId = notificationSettings.id,
                jsonData = notificationPayloadJson,
                creationTimestamp = System.currentTimeMillis().toString()
        )
        val containerModelJson = moshi.adapter(NotificationPayload::class.java).toJson(containerModel)
        // The in-app notification is shown before the system one is built, so it still appears if
        // buildNotification returns null.
        inAppNotificationsManager.showGenericNotification(containerModel, eventEmitter)
        val pendingIntent = NotificationHelper.createPendingIntent(context, notificationSettings.id, containerModelJson)

        val notification = NotificationHelper.buildNotification(
                context = context,
                notificationTitle = notificationSettings.title,
                notificationMessage = notificationSettings.message,
                notificationIconResName = notificationSettings.iconResName,
                notificationIconResDefType = notificationSettings.iconResDefType,
                channelSettings = notificationSettings.channelSettings,
                pendingIntent = pendingIntent,
                channelImportance = importance
        )?.apply { visibility = NotificationCompat.VISIBILITY_PUBLIC }

        return if (notification != null) Pair(notification, notificationSettings.id) else null

    }

    private suspend fun handleOnScanCompletedAction(eventModelJson: String, context: Context, eventEmitter: (suspendEvent: EventContainerModel, suspendInForeground: Boolean) -> Unit) {
        mutex.withLock {
            try {
                // Example: an event accepted at 5000 ms and another at 5800 ms give a gap of 800,
                // which is not above 1000, so the second event is skipped.
                if (!shouldHandle()) {
                    Logger.info("${PluginTag.getTag()} handleOnScanCompletedAction", "skipping handling duplicate event: $eventModelJson")
                    return
                }

                // The timestamp is recorded before parsing, so an event that fails to parse still
                // counts for the debounce window.
                lastEventTimeMillis = System.currentTimeMillis()

                // JSON that parses to null ends handling silently; the cast below throws if the
                // event has another type, and the catch logs it.
                val eventModel = moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson)
                        ?: return
                val notificationPair = createScanCompletedNotification(
                    context = context,
                    newLeaksFound = (eventModel.event as ACCOUNT_PRIVACY.EVT_ON_SCAN_COMPLETED).newLeaksFound,
                    eventEmitter = eventEmitter
                ) ?: return

                evrovioNotificationsManager.showNotification(context, notificationPair.first, notificationPair.second)
            } catch (e: Throwable) {
                Logger.error("${PluginTag.getTag()} handleOnScanCompletedAction", "failed", e)
            }
        }
    }


    private fun shouldHandle() : Boolean {

        return if (lastEventTimeMillis != null) {
            // Only a gap strictly greater than debounceIntervalMillis counts, so an event exactly
            // 1000 ms after the last one is still skipped.
            System.currentTimeMillis() - (lastEventTimeMillis ?: Long.MAX_VALUE) > debounceIntervalMillis
        } else {
            true
        }
    }

}
