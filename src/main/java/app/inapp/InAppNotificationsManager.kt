package app.inapp

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.in_app_notifications.events.OPInAppNotificationPayloadEvent
import com.lantavia.evrovio.model.notifications.NotificationPayload

/**
 * Hands the app the in-app copy of a notification: the payload goes out as an
 * [OPInAppNotificationPayloadEvent] through the event emitter of the handler that builds the
 * system notification, so the app can show it while it is open.
 */
class InAppNotificationsManager {

    fun showGenericNotification(
        settings: NotificationPayload,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        // false: the event is meant for the app, not kept back from it.
        eventEmitter(
            EventContainerModel(
                timestamp = System.currentTimeMillis(),
                event = OPInAppNotificationPayloadEvent(settings)
            ),
            false
        )
    }
}
