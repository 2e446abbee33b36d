package com.lantavia.evrovio.model.push

import J8.g_2

/**
 * Each field is nullable, so consumers must handle a missing path, destination or action id.
 */
data class EventParams(
    val path: String?,
    val destination: Destination?,
    @g_2(name = "action_id")
    val actionId: String?
)
