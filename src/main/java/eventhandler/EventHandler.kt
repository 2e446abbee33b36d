package eventhandler

import com.lantavia.evrovio.model.events.EventContainerModel

/**
 * Each handler ignores event ids it does not recognise; replies go through the supplied emitter.
 */
interface EventHandler {
    /**
     * @param eventId - the eventId
     * @param eventModelJson - the serialized event model
     * @param inForeground - the feature module must behave differently if the app is in the background.
     * @param eventEmitter - used to reply to events.
     */
    suspend fun handleEvent(eventId : String, eventModelJson : String, inForeground : Boolean, eventEmitter: (suspendEvent : EventContainerModel, suspendInForeground : Boolean) -> Unit )
}
