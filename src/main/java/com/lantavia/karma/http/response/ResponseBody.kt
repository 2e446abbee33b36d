/*
 * Gson model of a JSON-RPC reply: an optional error whose data holds a message, the failed events
 * with their error text, and a count of accepted events.
 */
package com.lantavia.karma.http.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResponseBody {
    @Expose @SerializedName("error")
    var error: ErrorResponse? = null

    @Expose @SerializedName("id")
    var id: Int = 0

    @Expose @SerializedName("total")
    var total: String? = null

    class ErrorResponse {
        @SerializedName("data")
        var data: Data? = null

        @SerializedName("message")
        var message: String? = null

        class Data {
            @SerializedName("message")
            var message: String? = null

            @SerializedName("events_error")
            var events_error: List<EventsError>? = null

            @SerializedName("events_ok")
            var events_ok: EventsOk? = null

            class EventsError {
                @SerializedName("event")
                var event: Map<String, Any>? = null

                @SerializedName("error")
                var error: String? = null
            }

            class EventsOk {
                @SerializedName("total")
                var total: Int = 0
            }
        }
    }
}
