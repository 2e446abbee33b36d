/*
 * Sends each serialized event either live to a Flutter event sink or into offline JSON storage,
 * depending on whether the foreground flow is active and a sink is set. Every event that
 * serializes is also passed to the event handlers controller. The switch methods set the online
 * flag and enable or disable the file manager. A resume call replays stored events to the sink on
 * the main thread, at most once per foreground period. The state lives in plain unsynchronized
 * fields that are read on whatever thread calls in.
 */
package app.tormedor

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel.EventSink
import app.platform.Logger
import app.platform.PluginTag
import app.platform.ScopeHolder
import app.zenlavex.ZenlaVexOfflineJsonFilesManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.squareup.moshi.Moshi
import eventhandler.EventHandlersController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ZenlaVexDataFlowManager(private val serviceCoroutineScope: ScopeHolder,
                               private val jsonFilesManager: ZenlaVexOfflineJsonFilesManager,
                               private val eventHandlersController: EventHandlersController,
                               private val moshi: Moshi) {
    private var isOnline: Boolean = false
    private var activeEventSink: EventSink? = null
    /**
     * Set when a replay is launched and cleared only by switchToBackgroundDataFlow, so repeated
     * resume calls while online start at most one replay.
     */
    private var resumeScheduled: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun resetEventSink() {
        clearActiveEventSink()
    }

    private fun clearActiveEventSink() {
        activeEventSink = null
    }

    fun handleEventDataFlow(eventModel: EventContainerModel,
                            shouldNotSendEventToApp: Boolean,
                            eventEmitter: (EventContainerModel, Boolean) -> Unit) {

        // A serialization failure is logged and yields null, which ends handling before any sink,
        // storage or handler sees the event.
        val jsonEventAsString =
            try {
                val moshiEventContainerModelJsonAdapter = moshi.adapter(EventContainerModel::class.java)
                moshiEventContainerModelJsonAdapter.toJson(eventModel)
            } catch (exception: Exception) {
                Logger.e(
                    "${PluginTag.tag()} events delegate",
                    "ZenlaVexDataFlowManager Error when trying to serialize received event: ${eventModel.event}",
                    exception
                )
                null
            }

        if (jsonEventAsString == null) {
            Logger.w(
                "${PluginTag.tag()} events delegate",
                "ZenlaVexDataFlowManager Error when trying to handle received event: ${eventModel.event}"
            )
            return
        }

        // The runtime class name of the payload is passed as the name for storage and for handler
        // dispatch.
        val eventClassName = eventModel.event.javaClass.name
        if (shouldNotSendEventToApp) {
            Logger.d(PluginTag.tag(), "$eventClassName - ZenlaVexDataFlowManager event data flow - Should Not Send Event To App")
        } else {
            // When the flow is online but no sink is set, the event falls to the offline branch,
            // so it is stored rather than dropped.
            if (isOnline && activeEventSink != null) {
                Logger.d(PluginTag.tag(), "$eventClassName - event data flow - online")
                activeEventSink?.success(jsonEventAsString)
            } else {
                Logger.d(PluginTag.tag(), "$eventClassName - ZenlaVexDataFlowManager event data flow - offline")
                // Storage runs in a background coroutine, so the event may still be unwritten when
                // handleEvent below runs.
                serviceCoroutineScope.launch(Dispatchers.Default) {
                    jsonFilesManager.storeEventJsonString(eventClassName, jsonEventAsString)
                }
            }
        }

        // Reached for suppressed, live and stored events alike, with the current online flag
        // passed through.
        eventHandlersController.handleEvent(eventClassName, jsonEventAsString, isOnline, eventEmitter)
    }

    fun handleResumeWithStoredEventsData() {
        if (isOnline && !resumeScheduled) {
            resumeScheduled = true

            serviceCoroutineScope.launch(Dispatchers.Default) {
                jsonFilesManager.readAndSendEventJsonStrings { jsonEvent ->
                    if (jsonEvent != null) {
                        // Each replayed event goes, on the main thread, to whichever sink is set
                        // when it is delivered. With no sink set, it is not sent.
                        mainHandler.post { activeEventSink?.success(jsonEvent) }
                    }
                }
            }
        }
    }

    fun setActiveEventSink(eventSink: EventSink?) {
        activeEventSink = eventSink
    }

    fun switchToBackgroundDataFlow() {
        // Resetting resumeScheduled lets the next foreground period replay stored events again.
        isOnline = false
        resumeScheduled = false

        resetEventSink()
        jsonFilesManager.disable()

        Logger.d(PluginTag.tag(), "ZenlaVexDataFlowManager switchToBackgroundDataFlow")
    }

    /**
     * Does not replay stored events itself; handleResumeWithStoredEventsData must be called after
     * this to do that.
     */
    fun switchToEventsForegroundDataFlow() {
        isOnline = true
        jsonFilesManager.enable()
        Logger.d(PluginTag.tag(), "ZenlaVexDataFlowManager switchToEventsForegroundDataFlow")
    }
}
