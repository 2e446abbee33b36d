/*
 * Turns URL alert events into user-facing warnings: it decodes each JSON event, converts
 * chat-protection alerts into the scam-alert URLAlert shape, and, for status code 1, posts an
 * in-app notification, a system notification and an overlay dialog. handleEvent picks the path by
 * event class name, and handleOnUrlReceivedAction runs each event under a mutex so alerts are
 * handled one at a time. The overlay is built on the main thread, and overlayShowing and
 * overlayDialog track the one overlay that can be open. A callback given to the dialog builder
 * resets both fields. The notification tap and the overlay's view-details button both launch with
 * NotificationPayload JSON from resolveIntentPayload.
 */
package app.fenbelor

import app.inapp.InAppNotificationsManager
import app.notifications.NotificationHandler
import app.notifications.OverlayDialogFactory
import app.platform.launchWithPayload
import app.platform.NotificationHelper
import app.platform.getAppIcon
import app.platform.getAppLabel
import app.platform.canDrawOverlays
import app.platform.Logger
import app.platform.PluginTag
import app.resources2.StringIds
import app.settings.FeatureSettingsRepository
import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.notifications.scam_alert.ZenlaVexThreatUrlAlertIntentPayload
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.model.settings.feature.scam_alert.ZenlaVexUrlAlertOverlaySettings
import com.lantavia.epaassdk.belbedex.CHAT_PROTECTION
import com.lantavia.epaassdk.zenlavex.SCAM_ALERT
import com.lantavia.epaassdk.zenlavex.Source
import com.lantavia.epaassdk.zenlavex.URLAlert
import com.lantavia.epaassdk.zenlavex.AlertStatus as ZenlaVexStatus
import com.lantavia.epaassdk.belbedex.Source as BelbeDexSource
import com.lantavia.epaassdk.belbedex.URLAlert as BelbeDexURLAlert
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import scam.overlay.ZenlaVexCardFactory
import eventhandler.EventHandler

class ZenlaVexEventHandler(
    private val context: Context,
    private val moshi: Moshi,
    private val featuresSettingsService: FeatureSettingsRepository,
    private val evrovioOverlaysManager: OverlayDialogFactory,
    private val evrovioNotificationsManager: NotificationHandler,
    private val inAppNotificationsManager: InAppNotificationsManager
) : EventHandler {

    companion object {

        /**
         * Used instead of the settings id when hashing the pending-intent request code, so the
         * code differs from the notification's systemId for the same alert.
         */
        private const val OVERLAY_VIEW_DETAILS_ACTION_ID = 200
    }

    /**
     * Held for a whole handleOnUrlReceivedAction call, so a second alert waits until the first has
     * finished its settings lookups and overlay handling.
     */
    private val mutex = Mutex()
    /**
     * Set after show and cleared by the builder callback; while true, showOverlayDialog returns at
     * once, so a second overlay is not stacked.
     */
    private var overlayShowing = false
    /**
     * The card's button listeners are created before the dialog exists, so they read this field
     * when clicked rather than capturing the dialog.
     */
    private var overlayDialog: AlertDialog? = null

    /**
     * Passes null for the in-app id, serializes the payload and launches with it; exceptions are
     * only printed, so a failure stays inside the button's click listener.
     */
    private fun launchViewDetails(overlayViewDetailsActionId: Int, urlAlert: URLAlert) {
        try {
            val payload = resolveIntentPayload(overlayViewDetailsActionId, null, urlAlert)
            val payloadJson = moshi.adapter(NotificationPayload::class.java).toJson(payload)
            launchWithPayload(context, payloadJson)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * With no else branch, this when expression compiles only while every value has a case, so a
     * new source value needs its own mapping here.
     */
    private fun toZenlaVexSource(belbeDexSource: BelbeDexSource): Source {
        return when (belbeDexSource) {
            BelbeDexSource.SOURCE_NOTIFICATION -> Source.SOURCE_NOTIFICATION
            BelbeDexSource.SOURCE_SMS_RECEIVED -> Source.SOURCE_SMS_RECEIVED
            BelbeDexSource.SOURCE_SMS_SENT -> Source.SOURCE_SMS_SENT
            BelbeDexSource.SOURCE_SMS_NOTIFICATION -> Source.SOURCE_SMS_NOTIFICATION
            BelbeDexSource.SOCIAL_MEDIA_UI_RECEIVED -> Source.SOCIAL_MEDIA_UI_RECEIVED
            BelbeDexSource.SOCIAL_MEDIA_UI_SENT -> Source.SOCIAL_MEDIA_UI_SENT
            BelbeDexSource.SOCIAL_MEDIA_UI_UNKNOWN -> Source.SOCIAL_MEDIA_UI_UNKNOWN
            BelbeDexSource.NONE -> Source.NONE
        }
    }

    /**
     * Nests the alert as its own JSON string inside the payload, with systemId, the current time
     * in milliseconds as a string and the optional in-app id as a string.
     */
    private fun resolveIntentPayload(systemId: Int, inAppNotificationId: Int?, urlAlert: URLAlert): NotificationPayload {
        val alertPayloadJson = moshi.adapter(ZenlaVexThreatUrlAlertIntentPayload::class.java)
            .toJson(ZenlaVexThreatUrlAlertIntentPayload(urlAlert))
        Logger.debug(PluginTag.get(), "resolveIntentPayload $systemId, $inAppNotificationId, ")
        return NotificationPayload(
            systemId,
            System.currentTimeMillis().toString(),
            inAppNotificationId?.toString(),
            alertPayloadJson
        )
    }

    /**
     * Copies each status field one by one into a new status object; only source needs a real
     * conversion.
     */
    private fun toZenlaVexUrlAlert(belbeDexURLAlert: BelbeDexURLAlert): URLAlert {
        return URLAlert(
            url = belbeDexURLAlert.url,
            status = ZenlaVexStatus(
                statusCode = belbeDexURLAlert.status.statusCode,
                statusMessage = belbeDexURLAlert.status.statusMessage,
                domainGrey = belbeDexURLAlert.status.domainGrey,
                categories = belbeDexURLAlert.status.categories,
                appCategory = belbeDexURLAlert.status.appCategory
            ),
            source = toZenlaVexSource(belbeDexURLAlert.source),
            packageName = belbeDexURLAlert.packageName,
            emitTime = belbeDexURLAlert.emitTime
        )
    }

    /**
     * Does nothing more when buildNotification returns null; otherwise the pair gives the
     * notification and the id to post it under.
     */
    private fun showUrlAlertNotification(
        notificationSettings: NotificationSettings,
        urlAlert: URLAlert,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        val args = buildNotification(
            context = context,
            notificationSettings = notificationSettings,
            urlAlert = urlAlert,
            eventEmitter = eventEmitter
        ) ?: return
        evrovioNotificationsManager.showNotification(context, args.first, args.second)
    }

    private fun buildNotification(
        context: Context,
        notificationSettings: NotificationSettings,
        urlAlert: URLAlert,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ): Pair<Notification, Int>? {
        // The body text depends on the app category, the status message and where the URL was
        // seen.
        val message = ZenlaVexMessages.getSourceMessage(
            context = context,
            appCategory = urlAlert.status.appCategory,
            statusMessage = urlAlert.status.statusMessage,
            source = urlAlert.source
        )
        // Hashes the settings id, URL and emit time, e.g. settings id 7, url u and emitTime 1000
        // hash ["7", u, "1000"]; the same alert always gets the same id, and a new emitTime gives
        // a new one.
        val systemId = arrayOf(notificationSettings.id.toString(), urlAlert.url, urlAlert.emitTime.toString()).contentHashCode()
        val payload = resolveIntentPayload(systemId, notificationSettings.id, urlAlert)
        // The in-app notification is shown before the system one is built, so it appears even if
        // the helper below returns null.
        inAppNotificationsManager.showGenericNotification(payload, eventEmitter)

        // The pending intent's request code uses the same URL and emit time but 200 in place of
        // the settings id; if the helper returns null, the whole function returns null.
        return NotificationHelper.buildNotification(
            context = context,
            notificationTitle = context.getString(StringIds.zenlaVexNotificationTitle),
            notificationMessage = message,
            notificationIconResName = notificationSettings.iconResName,
            notificationIconResDefType = notificationSettings.iconResDefType,
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = NotificationHelper.createPendingIntent(
                context = context,
                requestCode = arrayOf(
                    OVERLAY_VIEW_DETAILS_ACTION_ID.toString(),
                    urlAlert.url,
                    urlAlert.emitTime.toString()
                ).contentHashCode(),
                notificationPayloadJson = moshi.adapter(NotificationPayload::class.java).toJson(payload)
            ),
            notificationPriority = 5
        )?.let { notification ->
            Pair(notification, payload.notificationId)
        }
    }

    /**
     * The return on a null decode leaves the function from inside withLock, which still releases
     * the mutex.
     */
    private suspend fun handleOnUrlReceivedAction(
        eventModelJson: String,
        isFromBelbeDex: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        mutex.withLock {
            try {
                val eventModel =
                    moshi.adapter(EventContainerModel::class.java).fromJson(eventModelJson) ?: return

                // The cast matches the path chosen in handleEvent; if the decoded event has
                // another type, a ClassCastException is caught below.
                val alertEvent = if (!isFromBelbeDex) (eventModel.event as SCAM_ALERT.EVT_ON_URL_ALERT).alert
                else toZenlaVexUrlAlert((eventModel.event as CHAT_PROTECTION.EVT_CHAT_ALERT).data)

                // Only status code 1 produces any output; any other code ends handling silently.
                if (alertEvent.status.statusCode == 1) {
                    // Missing notification settings only log a warning; the overlay step below
                    // still runs, as the two are independent.
                    val notificationSettings = featuresSettingsService.getThreatUrlAlertNotificationSettings()
                    if (notificationSettings != null) showUrlAlertNotification(
                        notificationSettings = notificationSettings,
                        urlAlert = alertEvent,
                        eventEmitter = eventEmitter
                    )
                    else Logger.warn("${PluginTag.get()} showZenlaVexUrlAlertNotification", "failed - notification settings not available")

                    val overlaySettings = featuresSettingsService.getThreatUrlAlertOverlaySettings()
                    // The dialog is built and shown on the main thread (handlers run on a worker).
                    if (overlaySettings != null) withContext(Dispatchers.Main) { showOverlayDialog(overlaySettings, alertEvent) }
                    else Logger.warn("${PluginTag.get()} showZenlaVexUrlAlertOverlayDialog", "failed - overlay settings not available")
                }
            } catch (error: Throwable) {
                // Catches Throwable, so decode failures, bad casts and UI errors are all logged
                // with the source flag, and the mutex is still released.
                Logger.error("${PluginTag.get()} handleOnUrlReceivedAction", "failed (fromBelbeDex = $isFromBelbeDex)", error)
            }
        }
    }

    /**
     * The handler calls this on Dispatchers.Main; it returns without showing anything if the app
     * cannot draw overlays or an overlay is already open.
     */
    @SuppressLint("DiscouragedApi")
    fun showOverlayDialog(
        overlaySettings: ZenlaVexUrlAlertOverlaySettings,
        alertEvent: URLAlert
    ) {
        if (!canDrawOverlays(context)) return
        if (overlayShowing) return

        // Name and icon come from the package that raised the alert and are shown on the card with
        // the URL.
        val appName = getAppLabel(context, alertEvent.packageName)
        val appUrl = alertEvent.url
        val appIcon = getAppIcon(context, alertEvent.packageName)
        // The advice list depends only on app category, while the title also uses the status
        // message and app name.
        val listMessages = ZenlaVexMessages.getCategoryMessages(context, alertEvent.status.appCategory)

        val alertMessage = ZenlaVexMessages.getAlertMessage(
            context, alertEvent.status.statusMessage, alertEvent.status.appCategory, appName
        )

        val dialogView = ZenlaVexCardFactory.createView(
            context = context,
            overlaySettings = overlaySettings,
            link = appUrl,
            sourceAppName = appName,
            sourceAppIcon = appIcon,
            scamTypeIconId = ZenlaVexMessages.getStatusIcon(alertEvent.status.statusMessage),
            scamTypeAwareTitle = alertMessage,
            scamTypeAwareAdviceItems = listMessages,
            positiveButtonClickListener = {
                launchViewDetails(overlaySettings.viewDetailsActionId, alertEvent)
                overlayDialog?.dismiss()
            },
            negativeButtonClickListener = {
                overlayDialog?.dismiss()
            }
        )

        // configureDialog may give null, hence dialog?.show(); the trailing lambda is what resets
        // the two overlay fields.
        val dialog = evrovioOverlaysManager.configureDialog(
            evrovioOverlaysManager.createBuilder(
                dialogView,
                overlaySettings.commonThemeSettings
            ) {
                overlayShowing = false
                overlayDialog = null
            }
        )

        // Stored before show so that either card button can dismiss this dialog through the field.
        overlayDialog = dialog
        dialog?.show()
        overlayShowing = true
    }

    /**
     * Compares eventId with the JVM class name of each event type; any other id is ignored.
     */
    override suspend fun handleEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        when (eventId) {
            // A scam-alert event is decoded and used as it is (flag false).
            SCAM_ALERT.EVT_ON_URL_ALERT::class.java.name -> {
                handleOnUrlReceivedAction(eventModelJson, false, eventEmitter)
            }

            // A chat-protection event is decoded and converted to a URLAlert first (flag true).
            CHAT_PROTECTION.EVT_CHAT_ALERT::class.java.name -> {
                handleOnUrlReceivedAction(eventModelJson, true, eventEmitter)
            }
        }
    }
}
