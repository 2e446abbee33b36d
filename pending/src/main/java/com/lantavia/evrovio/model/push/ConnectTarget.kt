package com.lantavia.evrovio.model.push

import J8.g_2

/**
 * Same shape as ConnectSource, with both identifiers nullable, describing the target side.
 */
data class ConnectTarget(
    @g_2(name = "device_id")
    val deviceId: String?,
    @g_2(name = "app_id")
    val appId: String?
)
