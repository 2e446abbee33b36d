/*
 * Turns parental-control push messages that ask for more time into an in-app notification and a
 * system notification. onPushNotification dispatches on the subtype. In the need-more-time case it
 * builds a payload from the profile id, loads the notification settings, shows the in-app
 * notification, then builds and posts a system notification under an id derived from the profile.
 * Missing settings stop both notifications; a failed build stops only the system one. Other
 * subtypes are only logged as warnings.
 */
package app.notifications2

import android.app.Notification
import android.content.Context
import app.inapp.InAppNotificationsManager
import app.notifications.NotificationHandler
import app.platform.Logger
import app.platform.PluginTag
import app.platform.NotificationHelper.buildNotification
import app.platform.NotificationHelper.createPendingIntent
import com.squareup.moshi.Moshi
import app.settings.FeatureSettingsRepository
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.notifications.parental_control.ParentalControlAskForMoreTimePayload
import com.lantavia.evrovio.model.push.Data
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.model.push.PushPayloadNotificationSubType
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings

class ParentalControlNotificationManager constructor(
    private val context: Context,
    private val moshi: Moshi,
    private val evrovioNotificationsManager: NotificationHandler,
    private val featuresSettingsService: FeatureSettingsRepository,
    private val inAppNotificationsManager: InAppNotificationsManager,
) {
    private fun createAskForMoreTimeNotification(
        context: Context,
        data: Data,
        notificationPayload: ParentalControlAskForMoreTimePayload,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ): Pair<Notification, Int>? {
        // Without settings both notifications are skipped, and null tells the caller to post
        // nothing.
        val featuresSettings: NotificationSettings = featuresSettingsService.getAskForMoreTimeNotificationSettings() ?: run {
            Logger.debug(
                tag = PluginTag.tag,
                message = "createOrUpdateAskForMoreTimeNotification failed - notification settings not available"
            )
            return null
        }

        // Adding the settings id to the profile id hash gives every request for the same profile
        // the same id: settings id 100 with hash 7 gives 107. The Int sum wraps on overflow.
        val id = featuresSettings.id + notificationPayload.profileId.hashCode()
        val payloadJson = moshi.adapter(ParentalControlAskForMoreTimePayload::class.java).toJson(notificationPayload)
        // This shadows the incoming payload parameter, which has already been serialized into
        // payloadJson.
        val notificationPayload = NotificationPayload(
            notificationId = id,
            creationTimestamp = System.currentTimeMillis().toString(),
            inAppNotificationId = featuresSettings.id.toString(),
            jsonData = payloadJson,
        )
        // The serialized wrapper, holding the id, creation time and profile payload, is handed to
        // the pending intent.
        val notificationPayloadJson = moshi.adapter(NotificationPayload::class.java).toJson(notificationPayload)
        // The in-app notification is shown before the system one is built, so it still appears if
        // building fails.
        inAppNotificationsManager.showGenericNotification(
            settings = notificationPayload,
            eventEmitter = eventEmitter
        )
        return buildNotification(
            context = context,
            notificationTitle = featuresSettings.title,
            notificationMessage = String.format(featuresSettings.message, data.profileName),
            notificationIconResName = featuresSettings.iconResName,
            notificationIconResDefType = featuresSettings.iconResDefType,
            channelSettings = featuresSettings.channelSettings,
            pendingIntent = createPendingIntent(
                context = context,
                requestCode = id,
                notificationPayloadJson = notificationPayloadJson
            )
        )?.let { Pair(it, id) }
    }

    private fun showAskForMoreTimeNotification(
        data: Data,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        val payload = ParentalControlAskForMoreTimePayload(
            profileId = data.profileId,
        )
        // Null means the settings were missing or the build failed, and nothing is posted.
        val notificationPair = createAskForMoreTimeNotification(
            context = context,
            data = data,
            notificationPayload = payload,
            eventEmitter = eventEmitter
        ) ?: return
        evrovioNotificationsManager.showNotification(context, notificationPair.first, notificationPair.second)
    }

    fun onPushNotification(
        evrovioPushNotification: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit,
    ) {
        // The subtype is compared with the type value of NEED_MORE_TIME; missing
        // notificationParams gives null and goes to the warning branch.
        when (evrovioPushNotification.appFields.notificationParams?.notificationSubtype) {
            PushPayloadNotificationSubType.NEED_MORE_TIME.type ->
                showAskForMoreTimeNotification(
                    data = evrovioPushNotification.appFields.notificationParams.data,
                    eventEmitter = eventEmitter
                )

            else ->
                Logger.warning(
                    tag = PluginTag.tag,
                    message = "ParentalControlNotificationManager unsupported notificationSubtype: ${evrovioPushNotification.appFields.notificationParams?.notificationSubtype}"
                )
        }
    }
}
