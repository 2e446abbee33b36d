/*
 * Gson adapter that lets an error's data field be either a bare string or an object. A string
 * becomes a Data with only message set, an object is handed to the injected Gson, and any other
 * token is skipped.
 */
package com.lantavia.karma.http.response

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ErrorDataAdapter() : TypeAdapter<ResponseBody.ErrorResponse.Data>() {
    /**
     * Needed for object reads and for every write; the no-arg constructor leaves it unset, so
     * those calls throw until it is assigned.
     */
    lateinit var gson: Gson

    constructor(gson: Gson) : this() {
        this.gson = gson
    }

    override fun read(reader: JsonReader?): ResponseBody.ErrorResponse.Data {
        when (reader?.peek()) {
            JsonToken.STRING -> {
                val data = ResponseBody.ErrorResponse.Data()
                data.message = reader!!.nextString()
                return data
            }
            JsonToken.BEGIN_OBJECT -> {
                return gson.fromJson<ResponseBody.ErrorResponse.Data>(reader, ResponseBody.ErrorResponse.Data::class.java)
            }
            else -> {
                // Any other token, null included, is skipped and yields an empty Data.
                reader?.skipValue()
                return ResponseBody.ErrorResponse.Data()
            }
        }
    }

    override fun write(out: JsonWriter?, value: ResponseBody.ErrorResponse.Data?) {
        out?.jsonValue(gson.toJson(value))
    }
}
