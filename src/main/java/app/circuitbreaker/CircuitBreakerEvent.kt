/*
 * Posted when a circuit opens, with throttling true and errors, or closes.
 */
package app.circuitbreaker

import com.google.gson.JsonObject

data class CircuitBreakerEvent(
    val throttling: Boolean,
    val service: String,
    val errors: List<JsonObject>? = null,
)
