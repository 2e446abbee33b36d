/*
 * Routes VPN plugin events either straight to the Flutter event sink or, when the app is not
 * listening, into stored JSON files through JsonFilesManager. handleEventDataFlow is the entry
 * point: it serializes each event and picks the live, skipped or offline path. On the offline
 * path, connected-status notifications are summed into running traffic totals per day and per
 * session. cumulatedEventModel is shared state that holds these totals and also supplies the
 * session id for other stored events. The foreground and background switches set the mode, and
 * handleResumeWithStoredEventsData replays the stored events to the sink once for each foreground
 * period.
 */
package app.vpn.dataflow

import app.platform.Logger
import app.platform.PluginTag
import app.platform.ScopeHolder
import app.storage.JsonFilesManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.vpn.events.OPNotificationStatus
import com.lantavia.evrovio.model.vpn.events.OPNotificationUpdateEvent
import com.lantavia.epaassdk.vpn.VPN
import com.squareup.moshi.Moshi
import eventhandler.EventHandlersController
import io.flutter.plugin.common.EventChannel
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps mutable delivery state, so one instance should serve the whole event stream so that totals
 * and flags stay consistent.
 */
class VpnDataFlowManager(
    private val serviceCoroutineScope: ScopeHolder,
    private val jsonFilesManager: JsonFilesManager,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi
) {

    /**
     * When this is null, events take the offline path even in foreground mode.
     */
    private var activeEventSink: EventChannel.EventSink? = null

    private var foregroundDataFlow = false
    /**
     * Holds the last stored connected-status event with summed traffic; null means the next one
     * starts new totals.
     */
    private var cumulatedEventModel: EventContainerModel? = null
    /**
     * Guards against launching the replay twice; only switchToBackgroundDataFlow sets it back to
     * false.
     */
    private var resumeStarted = false

    fun setActiveEventSink(activeEventSink: EventChannel.EventSink?) {
        this.activeEventSink = activeEventSink
    }

    fun switchToBackgroundDataFlow() {
        foregroundDataFlow = false
        resumeStarted = false
        jsonFilesManager.switchToBackground()
        Logger.debug(PluginTag.tag, "VpnDataFlowManager switchToBackgroundDataFlow")
    }

    fun switchToEventsForegroundDataFlow() {
        foregroundDataFlow = true
        jsonFilesManager.switchToForeground()
        Logger.debug(PluginTag.tag, "VpnDataFlowManager switchToEventsForegroundDataFlow")
    }

    /**
     * Does nothing unless in foreground mode and no replay has started since the last switch to
     * background; the stored events are read on Default.
     */
    fun handleResumeWithStoredEventsData() {
        if (foregroundDataFlow && !resumeStarted) {
            resumeStarted = true
            serviceCoroutineScope.launch(Dispatchers.Default) {
                jsonFilesManager.handleStoredEvents(
                    eventHandler = { event ->
                        event?.let {
                            // Calls to the sink are posted to the Main dispatcher; null stored
                            // events are skipped.
                            serviceCoroutineScope.launch(Dispatchers.Main) { activeEventSink?.success(event) }
                        }
                    },
                    eventsStarted = {
                        clearCumulatedEvent()
                    }
                )
            }
        }
    }

    /**
     * Uses the default Calendar time zone, so day 36 of year Y gives "36-Y"; two timestamps share
     * a key only on the same local day.
     */
    private fun toDayKey(timestamp: Long): String {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = timestamp
        }
        return "${calendar.get(Calendar.DAY_OF_YEAR)}-${calendar.get(Calendar.YEAR)}"
    }

    private fun clearCumulatedEvent() {
        cumulatedEventModel = null
    }

    /**
     * If serialization fails, logs and returns without storing anything.
     */
    private suspend fun sendDmUpdateEvent(eventId: String, newEventModel: EventContainerModel) {
        val eventStr = try {
            val moshiEventContainerModelAdapter = moshi.adapter<EventContainerModel>(EventContainerModel::class.java)
            moshiEventContainerModelAdapter.toJson(newEventModel)
        } catch (ex: java.lang.Exception) {
            Logger.error(
                "${PluginTag.tag} events delegate", "VpnDataFlowManager Error when trying to serialize received ads event: ${newEventModel.event}", ex
            )
            null
        }

        if (eventStr == null) {
            Logger.warn("${PluginTag.tag} events delegate", "VpnDataFlowManager Error when trying to handle received ads event: ${newEventModel.event}")
            return
        }

        // The session id is the start timestamp of the cumulated connected session, or the current
        // time when no such session is held.
        val sessionId = (cumulatedEventModel?.event as? OPNotificationUpdateEvent)?.status.let { opNotificationStatus ->
            (opNotificationStatus as? OPNotificationStatus.OPConnected)?.sessionStartTimestamp
        } ?: System.currentTimeMillis()

        jsonFilesManager.sendEvent("dm-update-vpn-evrovio-plugin-event", eventId, eventStr, sessionId, toDayKey(newEventModel.timestamp))
    }

    /**
     * Caller must pass an OPNotificationUpdateEvent with OPConnected status; the casts throw
     * otherwise. Only the first entry of each traffic map is read, so empty maps make first()
     * throw.
     */
    private suspend fun sendCumulatedUpdateEvent(eventId: String, newEventModel: EventContainerModel) {
        val newStatus = (newEventModel.event as OPNotificationUpdateEvent).status as OPNotificationStatus.OPConnected
        var newDownloadValue: Long = 0
        var newUploadValue: Long = 0
        val downloadValue = newStatus.downloadTrafficInfo.values.first().toLong()
        val uploadValue = newStatus.uploadTrafficInfo.values.first().toLong()
        // Traffic is only accumulated within the same day and the same VPN session
        if (cumulatedEventModel?.timestamp == null ||
            toDayKey(newEventModel.timestamp) != toDayKey(cumulatedEventModel!!.timestamp) ||
            ((cumulatedEventModel!!.event as? OPNotificationUpdateEvent)?.status as? OPNotificationStatus.OPConnected)?.let {
                it.sessionStartTimestamp != newStatus.sessionStartTimestamp
            } != false
        ) {
            newDownloadValue = downloadValue
            newUploadValue = uploadValue
            if (cumulatedEventModel != null) {
                cumulatedEventModel = null
            }
        } else {
            // Same day and session: adds the new values to the held ones, so a held download of
            // 100 plus a new 30 gives 130.
            newDownloadValue =
                downloadValue + (cumulatedEventModel?.event as? OPNotificationUpdateEvent)?.status.let { opNotificationStatus ->
                    (opNotificationStatus as? OPNotificationStatus.OPConnected)?.downloadTrafficInfo?.values?.first()?.toLong() ?: 0
                }
            newUploadValue = uploadValue + (cumulatedEventModel?.event as? OPNotificationUpdateEvent)?.status.let { opNotificationStatus ->
                (opNotificationStatus as? OPNotificationStatus.OPConnected)?.uploadTrafficInfo?.values?.first()?.toLong() ?: 0
            }
        }
        // The rebuilt status keeps only the first key of each traffic map, paired with the summed
        // value, and takes speedInfo from the new event.
        val newPluginStatus = OPNotificationStatus.OPConnected(
            downloadTrafficInfo = mapOf(newStatus.downloadTrafficInfo.keys.first() to newDownloadValue),
            uploadTrafficInfo = mapOf(newStatus.uploadTrafficInfo.keys.first() to newUploadValue),
            sessionStartTimestamp = newStatus.sessionStartTimestamp,
            speedInfo = newStatus.speedInfo
        )
        val newCumulatedEventModel = EventContainerModel(
            handledByNative = newEventModel.handledByNative,
            timestamp = newEventModel.timestamp,
            event = OPNotificationUpdateEvent(
                status = newPluginStatus
            )
        )
        // The totals are updated before serialization, so they persist even if the stored write
        // below is skipped.
        cumulatedEventModel = newCumulatedEventModel

        val eventStr = try {
            val moshiEventContainerModelAdapter = moshi.adapter<EventContainerModel>(EventContainerModel::class.java)
            moshiEventContainerModelAdapter.toJson(newCumulatedEventModel)
        } catch (ex: java.lang.Exception) {
            Logger.error("${PluginTag.tag} events delegate", "VpnDataFlowManager Error when trying to serialize received cumulated event: ${newEventModel.event}", ex)
            null
        }

        if (eventStr == null) {
            Logger.warn("${PluginTag.tag} events delegate", "VpnDataFlowManager Error when trying to handle received cumulated event: ${newEventModel.event}")
            return
        }

        jsonFilesManager.sendEvent(
            "notification-update-vpn-evrovio-plugin-event", eventId, eventStr, newPluginStatus.sessionStartTimestamp, toDayKey(newEventModel.timestamp)
        )
    }

    /**
     * If serialization fails, returns early, so neither the sink nor eventHandlersController sees
     * the event.
     */
    fun handleEventDataFlow(eventModel: EventContainerModel, shouldNotSendEventToApp: Boolean, eventEmitter: (EventContainerModel, Boolean) -> Unit) {
        val jsonEvent: String = try {
            val moshiEventContainerModelAdapter = moshi.adapter<EventContainerModel>(EventContainerModel::class.java)
            moshiEventContainerModelAdapter.toJson(eventModel)
        } catch (ex: java.lang.Exception) {
            Logger.error("${PluginTag.tag} events delegate", "VpnDataFlowManager Error when trying to serialize received event: ${eventModel.event}", ex)
            null
        } ?: run {
            Logger.warn("${PluginTag.tag} events delegate", "VpnDataFlowManager Error when trying to handle received event: ${eventModel.event}")
            return
        }
        // The JVM class name of the event, shared by all events of the same type.
        val eventId = eventModel.event::class.java.name

        if (shouldNotSendEventToApp) {
            Logger.debug(PluginTag.tag, "$eventId - VpnDataFlowManager event data flow - Should Not Send Event To App")
        } else if (foregroundDataFlow && activeEventSink != null) {
            Logger.debug(PluginTag.tag, "$eventId - VpnDataFlowManager event data flow - online")
            activeEventSink?.success(jsonEvent)
        } else {
            Logger.debug(PluginTag.tag, "$eventId - VpnDataFlowManager event data flow - offline")
            // Offline path runs on Default. The when has no else branch, so event types it does
            // not list are not stored.
            serviceCoroutineScope.launch(Dispatchers.Default) {
                when {
                    (eventModel.event is OPNotificationUpdateEvent) &&
                            ((eventModel.event as OPNotificationUpdateEvent).status is OPNotificationStatus.OPConnected) ->
                        sendCumulatedUpdateEvent(eventId, eventModel)

                    // Stores the raw event JSON under today's key from the current time, not the
                    // event timestamp, with the cumulated session id or the current time.
                    eventModel.event is VPN.EVT_TRAFFIC_UPDATED ->
                        jsonFilesManager.sendEvent(
                            "traffic-update-vpn-evrovio-plugin-event",
                            eventId,
                            jsonEvent,
                            (cumulatedEventModel?.event as? OPNotificationUpdateEvent)?.status.let { opNotificationStatus ->
                                (opNotificationStatus as? OPNotificationStatus.OPConnected)?.sessionStartTimestamp
                            } ?: System.currentTimeMillis(),
                            toDayKey(System.currentTimeMillis())
                        )

                    eventModel.event is VPN.EVT_DM_UPDATE -> sendDmUpdateEvent(eventId, eventModel)
                }
            }
        }
        // Runs for every serialized event, including skipped and offline ones, and passes the
        // current foreground flag.
        eventHandlersController.handleEvent(eventId, jsonEvent, foregroundDataFlow, eventEmitter)
    }
}
