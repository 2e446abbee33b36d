package di

import com.lantavia.epaassdk.core.Events
import com.lantavia.epaassdk.vpn.VPN
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Moshi adapter for fields declared as [Events] (EventContainerModel.event): an event is written
 * with the adapter of its own class, plus its class name under [EVENT_ID_KEY] (the event id the
 * data flow managers use), and read back as that class. The reason of VPN.EVT_CONNECTION_TRIGGER (an open
 * class, read by VpnEventHandler) is written and read the same way.
 */
object EventsJsonAdapterFactory : JsonAdapter.Factory {

    const val EVENT_ID_KEY = "event_id"

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        val baseClass = Types.getRawType(type)
        if (annotations.isNotEmpty() || baseClass != Events::class.java &&
            baseClass != VPN.EVT_CONNECTION_TRIGGER.AutoConnectReason::class.java) return null
        return EventsJsonAdapter(moshi, baseClass).nullSafe()
    }

    private class EventsJsonAdapter(private val moshi: Moshi, private val baseClass: Class<*>) : JsonAdapter<Any>() {

        override fun toJson(writer: JsonWriter, value: Any?) {
            val event = value ?: return
            val eventClass = event.javaClass
            // Events declared as objects (and the bare base class) carry no fields.
            val fields = if (eventClass.kotlin.objectInstance != null || eventClass == baseClass) {
                emptyMap<String, Any?>()
            } else {
                @Suppress("UNCHECKED_CAST")
                moshi.adapter<Any>(eventClass).toJsonValue(event) as? Map<String, Any?> ?: emptyMap()
            }
            val json = LinkedHashMap<String, Any?>()
            json[EVENT_ID_KEY] = eventClass.name
            json.putAll(fields)
            moshi.adapter(Any::class.java).toJson(writer, json)
        }

        override fun fromJson(reader: JsonReader): Any? {
            @Suppress("UNCHECKED_CAST")
            val json = (reader.readJsonValue() as? Map<String, Any?>)?.toMutableMap() ?: return null
            val eventId = json.remove(EVENT_ID_KEY) as? String ?: return null
            val eventClass = Class.forName(eventId)
            if (!baseClass.isAssignableFrom(eventClass)) return null
            eventClass.kotlin.objectInstance?.let { return it }
            if (eventClass == baseClass) return baseClass.getDeclaredConstructor().newInstance()
            return moshi.adapter<Any>(eventClass).fromJsonValue(json)
        }
    }
}
