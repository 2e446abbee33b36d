/*
 * Turns domain-blocked events into an in-app notification and a system notification whose title,
 * text template, icon and id come from feature settings. handleDomainBlockedAction parses the
 * event under a mutex and drops a repeat of the same domain within one second. It then records the
 * new payload and builds and shows both notifications. lastPayload is the only state kept between
 * events, and the mutex keeps its read and write from interleaving across concurrent launches.
 */
package eventhandler

import android.app.Notification
import android.content.Context
import app.inapp.InAppNotificationsManager
import app.notifications.NotificationHandler
import app.platform.Logger
import app.platform.NotificationHelper
import app.platform.PluginTag
import app.settings.FeatureSettingsRepository
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.notifications.web_protection.FentaRelDomainBlockedNotificationPayload
import com.lantavia.epaassdk.wp.WEB_PROTECTION.EVT_DOMAIN_BLOCKED
import com.squareup.moshi.Moshi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FentaRelEventHandler(
    private val context: Context,
    private val moshi: Moshi,
    private val featuresSettingsService: FeatureSettingsRepository,
    private val evrovioNotificationsManager: NotificationHandler,
    private val inAppNotificationsManager: InAppNotificationsManager
) : EventHandler {

    /**
     * Most recent accepted payload, read by shouldHandle; it is replaced before any notification
     * is built.
     */
    private var lastPayload: FentaRelDomainBlockedNotificationPayload? = null
    private val mutex = Mutex()
    /**
     * A second event for the same domain is dropped unless more than this many milliseconds have
     * passed since the stored payload's timestamp.
     */
    private val duplicateWindowMillis = 1000L

    override suspend fun handleEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (model: EventContainerModel, withFeedback: Boolean) -> Unit
    ) {
        when (eventId) {
            EVT_DOMAIN_BLOCKED::class.java.name -> {
                handleDomainBlockedAction(eventModelJson, context, eventEmitter)
            }
        }
    }

    private fun createOrUpdateFentaRelDomainBlockedNotification(
        context: Context, notificationPayload: FentaRelDomainBlockedNotificationPayload,
        eventEmitter: (model: EventContainerModel, withFeedback: Boolean) -> Unit
    ): Pair<Notification, Int>? {
        // Without settings there is no id, title or template, so nothing is shown, not even the
        // in-app notification.
        val notificationSettings = featuresSettingsService.getDomainBlockedNotificationSettings()

        if (notificationSettings == null) {
            Logger.debug(
                "${PluginTag.getTag()} createOrUpdateFentaRelDomainBlockedNotification",
                "failed - notification settings not available"
            )
            return null
        }

        val notificationPayloadStr = moshi.adapter(
            FentaRelDomainBlockedNotificationPayload::class.java
        ).toJson(notificationPayload)

        val notificationId = notificationSettings.id
        val notificationModel = NotificationPayload(
            notificationId = notificationId,
            creationTimestamp = System.currentTimeMillis().toString(),
            jsonData = notificationPayloadStr
        )

        // The whole wrapper, not just the inner payload JSON, is what the pending intent carries.
        val inAppNotificationModelJson =
            moshi.adapter(NotificationPayload::class.java).toJson(notificationModel)

        // The in-app notification is requested before the system one is built, so it goes out even
        // if buildNotification later returns null.
        inAppNotificationsManager.showGenericNotification(
            notificationModel,
            eventEmitter
        )

        val notificationTitle = notificationSettings.title
        val notificationMessageTemplate = notificationSettings.message
        // The domain is the template's only argument; a template "%s was blocked" with domain a.b
        // gives "a.b was blocked".
        val notificationContent =
            String.format(notificationMessageTemplate, notificationPayload.domain)

        val pendingIntent = NotificationHelper
            .createPendingIntent(
                context = context,
                requestCode = 100,
                notificationPayloadJson = inAppNotificationModelJson
            )

        val generatedNotification = NotificationHelper.buildNotification(
            context = context,
            notificationTitle = notificationTitle,
            notificationMessage = notificationContent,
            notificationIconResName = notificationSettings.iconResName,
            notificationIconResDefType = notificationSettings.iconResDefType,
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = pendingIntent,
            notificationPriority = 5
        )

        // A null from the builder becomes null here, so the caller shows no system notification;
        // the id is the settings id, the same for every event.
        return generatedNotification?.let { Pair(it, notificationSettings.id) }
    }

    private suspend fun handleDomainBlockedAction(
        eventJson: String,
        context: Context,
        eventEmitter: (model: EventContainerModel, withFeedback: Boolean) -> Unit
    ) {
        mutex.withLock {
            try {
                // A null parse result exits without logging; returning out of withLock still
                // releases the mutex.
                val model = moshi.adapter(EventContainerModel::class.java)
                    .fromJson(eventJson) ?: return
                (model.event as EVT_DOMAIN_BLOCKED).apply {
                        if (!shouldHandle(this)) {
                            Logger.info(
                                "${PluginTag.getTag()} handleFentaRelDomainBlockedAction",
                                "skipping handling duplicate event: $eventJson"
                            )
                            return
                        }

                        val payload = FentaRelDomainBlockedNotificationPayload(
                            domain = this.domain,
                            threats = this.threats,
                            timestamp = System.currentTimeMillis()
                        )
                        // Set before building, so a repeat inside the window is skipped even when
                        // the first event produced no notification.
                        lastPayload = payload

                        val notification = createOrUpdateFentaRelDomainBlockedNotification(
                            context = context,
                            notificationPayload = payload,
                            eventEmitter = eventEmitter
                        ) ?: return

                        evrovioNotificationsManager.showNotification(
                            context = context,
                            notification = notification.first,
                            notificationId = notification.second
                        )
                    }
            } catch (e: Throwable) {
                // Any failure inside the try, including a ClassCastException from the cast to
                // EVT_DOMAIN_BLOCKED, is logged and not rethrown.
                Logger.error("${PluginTag.getTag()} handleFentaRelDomainBlockedAction", "failed", e)
            }
        }
    }

    private fun shouldHandle(event: EVT_DOMAIN_BLOCKED): Boolean {
        // For the same domain, stored timestamp 5000 and now 6000 gives 1000, not greater than
        // 1000, so it is skipped; at 6001 it is handled. No prior payload, or a different domain,
        // is always handled.
        return if (lastPayload != null && lastPayload!!.domain == event.domain) {
            System.currentTimeMillis() - (lastPayload?.timestamp ?: Long.MAX_VALUE) > duplicateWindowMillis // 1 sec
        } else {
            true
        }
    }
}
