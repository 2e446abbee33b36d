package com.lantavia.evrovio.model.push

import J8.g_2

import com.lantavia.epaassdk.core.Events

/**
 * Extends Events, and only the user fields may be absent from it.
 */
data class EvrovioPushNotification(
    @g_2(name = "app_fields") val appFields: AppFields,
    @g_2(name = "user_fields") val userFields: UserFields?,
) : Events()
