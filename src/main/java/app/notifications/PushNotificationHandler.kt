package app.notifications

import android.content.Intent
import android.os.Bundle
import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.AppFields
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.model.push.PushNotificationsConfig
import com.lantavia.evrovio.model.push.PushPayloadEventType
import com.lantavia.evrovio.model.push.PushPayloadNotificationSubType
import com.lantavia.evrovio.model.push.PushPayloadNotificationType
import com.lantavia.evrovio.model.push.PushPayloadTopicType
import com.lantavia.evrovio.model.push.UserFields
import com.lantavia.evrovio.model.push.receiver.PushReceiverConfig
import com.squareup.moshi.Moshi
import evrovio.plugin.EvrovioSdkFacade
import antimalware2.LoginManager
import push.PushReceiverListener

class PushNotificationHandler(
    private val moshi: Moshi,
    private val service: LoginManager,
    private val dataFlowManager: EvrovioSdkFacade
) : PushReceiverListener {

    companion object

    fun getReceiverConfig(intent: Intent): PushReceiverConfig? {
        val pushReceiverConfigJson =
            intent.getStringExtra("pushReceiverConfig")
        Logger.info(PluginTag.tag, "PushReceiverConfig - json: $pushReceiverConfigJson")

        // A missing extra or a JSON parse exception both yield null; the exception is logged, not
        // thrown.
        pushReceiverConfigJson?.let {
            try {
                return moshi.adapter(PushReceiverConfig::class.java)
                    .fromJson(pushReceiverConfigJson)
            } catch (e: Exception) {
                Logger.error(PluginTag.tag, "PushReceiverConfig parse error", e)
            }
        }

        return null
    }

    /**
     * Starts with every list empty, so isSupported rejects every push until setConfig supplies
     * destinations and types.
     */
    private var pushConfig: PushNotificationsConfig = PushNotificationsConfig(
        pushDestinations = emptyList(),
        pushPayloadEventTypes = emptyList(),
        pushPayloadNotificationTypes = emptyList(),
        pushPayloadNotificationSubTypes = emptyList(),
    )

    fun setConfig(pushNotificationsConfig: PushNotificationsConfig) {
        this.pushConfig = pushNotificationsConfig
    }

    override fun onPushNotificationReceived(pushNotificationPayload: Bundle) {
        if (pushNotificationPayload == null) {
            Logger.warning(
                PluginTag.tag,
                "handlePushNotification - Received Push Notification with missing payload"
            )
            return
        }
        // Pushes arriving while logged out are dropped, not queued.
        if (!service.isLoggedIn()) {
            Logger.warning(
                PluginTag.tag,
                "handlePushNotification - Received Push Notification while not logged-in"
            )
            return
        }

        Logger.warning(
            PluginTag.tag,
            "handlePushNotification - Received Push Notification with payload"
        )
        val notification = parseNotification(pushNotificationPayload)
        if (notification == null) {
            Logger.warning(
                PluginTag.tag,
                "handlePushNotification - Failed to parse Push Notification payload: " + pushNotificationPayload
            )
            return
        }

        // Only pushes addressed to a configured destination and of a configured type are reported;
        // the rest are logged and discarded.
        if (isSupported(notification)) {
            Logger.warning(
                PluginTag.tag,
                "handlePushNotification - Received supported Push Notification: " + notification
            )
            dataFlowManager.reportEvent(
                EventContainerModel(
                    timestamp = System.currentTimeMillis(),
                    event = notification
                ),
                isNotificationTopic(notification)
            )
        } else {
            Logger.warning(
                PluginTag.tag,
                "handlePushNotification - Received Push Notification is not currently supported: " + notification
            )
        }
    }

    private fun isNotificationTopic(pushNotification: EvrovioPushNotification): Boolean {
        return pushNotification.appFields.topic == PushPayloadTopicType.NOTIFICATION.type
    }

    private fun parseNotification(pushNotificationPayload: Bundle): EvrovioPushNotification? {
        // Both fields arrive as JSON strings inside the bundle and are parsed separately.
        val appFieldsJson: String? = pushNotificationPayload.getString("app_fields")
        val userFieldsJson: String? = pushNotificationPayload.getString("user_fields")
        var notification: EvrovioPushNotification? = null

        try {
            val appFields: AppFields? = appFieldsJson?.let {
                if (appFieldsJson.isNotEmpty()) {
                    val adapter = moshi.adapter(AppFields::class.java)
                    val fields = adapter.fromJson(appFieldsJson)
                    fields
                } else {
                    Logger.debug(
                        PluginTag.tag,
                        "Push Notification json parsing failed - appFields empty json"
                    )
                    null
                }
            }

            val userFields: UserFields? = userFieldsJson?.let {
                if (userFieldsJson.isNotEmpty()) {
                    val adapter = moshi.adapter(UserFields::class.java)
                    val fields = adapter.fromJson(userFieldsJson)
                    fields
                } else {
                    Logger.warning(
                        PluginTag.tag,
                        "Push Notification json parsing - userFields empty json"
                    )
                    null
                }
            }
            // App fields are required: missing, empty or unparsable app_fields gives null, while
            // absent user fields still produce a notification.
            notification = appFields?.let {
                EvrovioPushNotification(
                    appFields,
                    userFields
                )
            }
        } catch (e: Exception) {
            Logger.error(PluginTag.tag, "Push Notification parse error", e)
        }
        return notification
    }

    private fun isSupported(pushNotification: EvrovioPushNotification): Boolean {
        // The push must match one destination on both deviceId and appId; matching only one of
        // them is not enough.
        val validConnectTarget = pushConfig.pushDestinations.any { pushDestination ->
            pushDestination.deviceId == pushNotification.appFields.connectTarget.deviceId &&
                    pushDestination.appId == pushNotification.appFields.connectTarget.appId
        }

        val validPayload: Boolean =
            when (PushPayloadTopicType.fromString(pushNotification.appFields.topic)) {
                PushPayloadTopicType.EVENT -> {
                    val pushPayloadEventType =
                        PushPayloadEventType.fromString(pushNotification.appFields.event)
                    containsEventType(pushPayloadEventType)
                }

                // Type and subtype are both read from notificationParams, which may be absent; the
                // subtype can then be null.
                PushPayloadTopicType.NOTIFICATION -> {
                    val pushNotificationType =
                        PushPayloadNotificationType.fromString(pushNotification.appFields.notificationParams?.notificationType)

                    val pushPayloadNotificationSubType = PushPayloadNotificationSubType.fromString(
                        pushNotification.appFields.notificationParams?.notificationSubtype
                    )

                    isNotificationSupported(
                        pushNotificationType,
                        pushPayloadNotificationSubType
                    )
                }

                // Unrecognised topics are always rejected.
                PushPayloadTopicType.NOT_SUPPORTED -> false
            }

        return validConnectTarget && validPayload
    }

    private fun containsEventType(eventType: PushPayloadEventType): Boolean =
        pushConfig.pushPayloadEventTypes.contains(eventType)


    private fun isNotificationSupported(
        notificationType: PushPayloadNotificationType,
        notificationSubtype: PushPayloadNotificationSubType?
    ): Boolean {
        val typeFound = pushConfig.pushPayloadNotificationTypes.contains(notificationType)
        // A null subtype passes only if the configured subtype list itself contains null; the type
        // and subtype are checked independently, not as a pair.
        val subTypeFound = pushConfig.pushPayloadNotificationSubTypes.contains(notificationSubtype)
        return typeFound && subTypeFound
    }
}
