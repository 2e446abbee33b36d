/*
 * Moshi-serialised wrapper giving an SDK event a timestamp and a native-handled flag.
 */
package com.lantavia.evrovio.model.events

import com.squareup.moshi.Json

import com.lantavia.epaassdk.core.Events

data class EventContainerModel(
    @Json(name = "handled_by_native")
    val handledByNative: Boolean = false,
    val timestamp: Long,
    val event: Events
)
