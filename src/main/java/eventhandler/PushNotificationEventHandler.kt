/*
 * Routes push-notification events to the parental control notification manager when their
 * notification type matches the NCC type, and logs any other type. handlePushAction parses the
 * container JSON and dispatches under a mutex, so pushes reaching this instance are processed one
 * at a time.
 */
package eventhandler

import app.notifications2.ParentalControlNotificationManager
import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.model.push.PushPayloadNotificationType
import com.squareup.moshi.Moshi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PushNotificationEventHandler(
    private val moshi: Moshi,
    private val parentalControlNotificationManager: ParentalControlNotificationManager
) : EventHandler {

    /**
     * Held for the whole parse and dispatch, so onPushNotification calls from this handler never
     * overlap.
     */
    private val mutex = Mutex()

    override suspend fun handleEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (model: EventContainerModel, withFeedback: Boolean) -> Unit
    ) {
        when (eventId) {
            // Only events whose id equals the fully qualified class name of EvrovioPushNotification
            // are handled; any other id is ignored silently.
            EvrovioPushNotification::class.java.name -> {
                handlePushAction(eventModelJson, eventEmitter)
            }
        }
    }

    private suspend fun handlePushAction(
        eventJson: String,
        eventEmitter: (model: EventContainerModel, withFeedback: Boolean) -> Unit
    ) {
        mutex.withLock {
            try {
                val pushModel = moshi.adapter(
                    EventContainerModel::class.java
                ).fromJson(eventJson)
                (pushModel?.event as? EvrovioPushNotification)?.let {
                    // A missing notificationParams or type gives null, which lands in the
                    // unsupported-type warning.
                    when(it.appFields.notificationParams?.notificationType) {
                        PushPayloadNotificationType.NCC.type -> {
                            parentalControlNotificationManager.onPushNotification(it, eventEmitter)
                        }
                        else -> {
                            Logger.warning(
                                PluginTag.getTag(),
                                "Found unsupported notificationType: ${it.appFields.notificationParams?.notificationType}"
                            )
                        }
                    }
                } ?: kotlin.run {
                    Logger.warning(
                        PluginTag.getTag(),
                        "handlePushAction - failed to parse json: $eventJson"
                    )
                    return
                }
            } catch (e: Throwable) {
                // Exceptions thrown by Moshi while parsing, or by the manager, are logged here
                // rather than passed up to the launched coroutine.
                Logger.error("${PluginTag.getTag()} handlePushAction", "failed", e)
            }
        }
    }
}
