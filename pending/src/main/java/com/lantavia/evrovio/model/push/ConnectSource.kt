package com.lantavia.evrovio.model.push

import J8.g_2

/**
 * Both identifiers are nullable, so either may be missing from the source.
 */
data class ConnectSource(
    @g_2(name = "device_id")
    val deviceId: String?,
    @g_2(name = "app_id")
    val appId: String?
)
