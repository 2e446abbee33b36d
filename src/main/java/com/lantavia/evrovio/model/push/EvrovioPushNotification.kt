/*
 * Top-level push message: a non-null app_fields object and a nullable user_fields object, typed as
 * the SDK's Events.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

import com.lantavia.epaassdk.core.Events

data class EvrovioPushNotification(
    @Json(name = "app_fields") val appFields: AppFields,
    @Json(name = "user_fields") val userFields: UserFields?,
) : Events()
