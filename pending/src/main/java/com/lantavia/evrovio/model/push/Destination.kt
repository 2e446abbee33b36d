package com.lantavia.evrovio.model.push

import J8.g_2

/**
 * Every identifier is nullable, so a destination may name a device, app or user.
 */
data class Destination(
    @g_2(name = "device_id")
    val deviceId: String?,
    @g_2(name = "app_id")
    val appId: String?,
    @g_2(name = "user_uid")
    val userUid: String?
)
