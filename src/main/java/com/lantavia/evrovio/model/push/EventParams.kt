/*
 * Holds an event's path, Destination and action_id, all nullable.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class EventParams(
    val path: String?,
    val destination: Destination?,
    @Json(name = "action_id")
    val actionId: String?
)
