/*
 * Fans one incoming event out to every registered handler, passing the raw JSON, foreground flag
 * and emitter through unchanged.
 */
package eventhandler

import app.platform.Logger
import app.platform.PluginTag
import app.platform.ScopeHolder
import com.lantavia.evrovio.model.events.EventContainerModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventHandlersController(
    private val eventHandlers: List<EventHandler>,
    private val serviceCoroutineScope: ScopeHolder
) {
    fun handleEvent(
        eventId: String,
        eventModelJson: String,
        inForeground: Boolean,
        eventEmitter: (model: EventContainerModel, withFeedback: Boolean) -> Unit
    ) {
        Logger.verbose(
            PluginTag.getTag(),
            "EventHandlersController handleEvent $eventId, inForeground $inForeground"
        )

        eventHandlers.forEach {
            // Each handler gets its own coroutine on the Default dispatcher, so handlers run
            // concurrently, in no set order, and this method returns before any of them finishes.
            serviceCoroutineScope.launch(Dispatchers.Default) {
                it.handleEvent(eventId, eventModelJson, inForeground, eventEmitter)
            }
        }
    }
}
