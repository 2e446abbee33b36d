package app.vpn.dataflow

import com.lantavia.evrovio.model.vpn.events.OPNotificationStatus
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Moshi adapter for [OPNotificationStatus] (OPNotificationUpdateEvent.status, on the VPN and main
 * event channels), a sealed class Moshi cannot write by reflection: each status is written with the
 * adapter of its own class (OPStatus: state; OPConnected: traffic, session start, speed) and read
 * back (the event handlers read the events' JSON) as the class whose fields it holds.
 */
object OPNotificationStatusJsonAdapter : JsonAdapter.Factory {

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty() || Types.getRawType(type) != OPNotificationStatus::class.java) return null
        return object : JsonAdapter<OPNotificationStatus>() {
            override fun toJson(writer: JsonWriter, value: OPNotificationStatus?) {
                if (value == null) writer.nullValue() else moshi.adapter<Any>(value.javaClass).toJson(writer, value)
            }

            override fun fromJson(reader: JsonReader): OPNotificationStatus? {
                val json = reader.readJsonValue() as? Map<*, *> ?: return null
                val statusClass = if (json.containsKey("state")) {
                    OPNotificationStatus.OPStatus::class.java
                } else {
                    OPNotificationStatus.OPConnected::class.java
                }
                return moshi.adapter<OPNotificationStatus>(statusClass).fromJsonValue(json)
            }
        }
    }
}
