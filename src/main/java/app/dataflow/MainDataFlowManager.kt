package app.dataflow

import app.evrovio.MainOfflineJsonFilesManager
import app.platform.Logger
import app.platform.PluginTag
import app.platform.ScopeHolder
import com.lantavia.evrovio.model.events.EventContainerModel
import com.squareup.moshi.Moshi
import eventhandler.EventHandlersController
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Interacts with a received [EventContainerModel]:
 *
 * * passes it to [EventChannel.EventSink] in case the app is in running in foreground, or it passes
 * it to [MainOfflineJsonFilesManager] in case the app is running in background
 * * passes the event to be handled by [EventHandlersController]
 */
class MainDataFlowManager(
    private val serviceCoroutineScope: ScopeHolder,
    private val jsonFilesManager: MainOfflineJsonFilesManager,
    private val eventHandlersController: EventHandlersController,
    private val moshi: Moshi,
) {
    private var foreground: Boolean = false
    private var resumeHandled: Boolean = false

    private var eventSink: EventChannel.EventSink? = null

    private fun resetEventSink() {
        clearEventSink()
    }

    private fun clearEventSink() {
        eventSink = null
    }

    fun handleEventDataFlow(
        eventModel: EventContainerModel,
        shouldNotSendEventToApp: Boolean,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        var eventJsonString: String? = null
        try {
            val adapter = moshi.adapter(EventContainerModel::class.java)
            eventJsonString = adapter.toJson(eventModel)
        } catch (e: Exception) {
            Logger.e(
                PluginTag.tag + " events delegate",
                "MainDataFlowManager Error when trying to serialize received event: ${eventModel.event}",
                e
            )
        }
        // A serialization failure was already logged above; the event is then dropped entirely, so
        // neither the app, the offline store nor the handlers see it.
        if (eventJsonString == null) {
            Logger.w(
                PluginTag.tag + " events delegate",
                "MainDataFlowManager Error when trying to handle received event: ${eventModel.event}"
            )
            return
        }

        val event = eventModel.event
        val eventId = event.javaClass.name
        if (shouldNotSendEventToApp) {
            Logger.d(PluginTag.tag, "$eventId - MainDataFlowManager event data flow - Should Not Send Event To App")
        } else {
            // Events go live only while the client listens and a sink is set; otherwise they are
            // persisted so they can be replayed on resume.
            if (foreground && eventSink != null) {
                // Being able to correctly use the EventSink implies accessing a member multiple
                // times. Since it can be reset by other methods, a non-null check is always needed.
                Logger.d(PluginTag.tag, "$eventId - MainDataFlowManager event data flow - online")
                eventSink?.success(eventJsonString)
            } else {
                Logger.d(PluginTag.tag, "$eventId - MainDataFlowManager event data flow - offline")
                // Storing runs on the IO dispatcher, so it is not ordered with the synchronous
                // handler call below.
                serviceCoroutineScope.launch(Dispatchers.IO) {
                    jsonFilesManager.storeEventJsonString(eventId, eventJsonString)
                }
            }
        }

        // Handlers run for every serialized event, including those withheld from the app, and
        // receive the foreground flag as read now.
        eventHandlersController.handleEvent(
            eventId,
            eventJsonString,
            foreground,
            eventEmitter
        )
    }

    /**
     * Called if the app is resumed.
     */
    fun handleResumeWithStoredEvents() {
        // The resumeHandled flag makes the replay run once per foreground period; switching to
        // background clears it so the next resume replays again.
        if (foreground && !resumeHandled) {
            resumeHandled = true
            serviceCoroutineScope.launch(Dispatchers.IO) {
                // Sink is read per replayed string, so events read after the sink is cleared are
                // lost silently.
                jsonFilesManager.readAndSendEventJsonStrings { jsonString ->
                    jsonString?.let { eventJsonString ->
                        serviceCoroutineScope.launch(Dispatchers.Main) { eventSink?.success(eventJsonString) }
                    }
                }
            }
        }
    }

    fun setActiveEventSink(activeEventSink: EventChannel.EventSink?) {
        eventSink = activeEventSink
    }

    fun switchToBackgroundDataFlow() {
        // the app is now running in background
        foreground = false
        // Order matters: the sink is dropped and storage disabled after leaving foreground, so
        // later events take the offline path.
        resumeHandled = false
        resetEventSink()
        jsonFilesManager.disable()
        Logger.d(PluginTag.tag, "MainDataFlowManager switchToBackgroundDataFlow")
    }

    fun switchToEventsForegroundDataFlow() {
        // the client is now listening to events
        foreground = true
        // Storage is enabled before any replay; handleResumeWithStoredEvents still needs a
        // separate call.
        jsonFilesManager.enable()
        Logger.d(PluginTag.tag, "MainDataFlowManager switchToEventsForegroundDataFlow")
    }
}
