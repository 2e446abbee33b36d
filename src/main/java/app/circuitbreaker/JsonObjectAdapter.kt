package app.circuitbreaker

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Moshi adapter for Gson's [JsonObject] (the failed requests in [CircuitBreakerEvent.errors]), which
 * Moshi cannot build by reflection: the object goes through its plain JSON value.
 */
object JsonObjectAdapter {

    private val gson = Gson()

    @FromJson
    fun fromJson(reader: JsonReader): JsonObject = gson.toJsonTree(reader.readJsonValue()).asJsonObject

    @ToJson
    fun toJson(writer: JsonWriter, value: JsonObject) {
        writer.jsonValue(gson.fromJson(value, Map::class.java))
    }
}
