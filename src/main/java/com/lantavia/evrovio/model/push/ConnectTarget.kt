/*
 * Holds the connect_target object's device_id and app_id keys, both nullable.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class ConnectTarget(
    @Json(name = "device_id")
    val deviceId: String?,
    @Json(name = "app_id")
    val appId: String?
)
