package app.events

import com.lantavia.epaassdk.core.Events
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Carries SDK events to the delegates registered for them. Every event goes to every delegate, in
 * registration order, on the thread that sends it; delegates are never removed or deduplicated.
 */
object EventBridge {

    private val delegates = CopyOnWriteArrayList<(Events) -> Unit>()

    fun registerDelegate(delegate: (Events) -> Unit) {
        delegates.add(delegate)
    }

    fun dispatchEvent(event: Events) {
        delegates.forEach { delegate -> delegate(event) }
    }

    fun post(event: Events) {
        dispatchEvent(event)
    }

    fun forwardPayload(event: Events) {
        dispatchEvent(event)
    }

    /**
     * A push payload reaches the delegates wrapped in EVT_PUSH_PAYLOAD.
     */
    fun forwardPayload(payload: JSONObject) {
        dispatchEvent(EVT_PUSH_PAYLOAD(payload))
    }

    class EVT_PUSH_PAYLOAD(val payload: JSONObject) : Events()
}
