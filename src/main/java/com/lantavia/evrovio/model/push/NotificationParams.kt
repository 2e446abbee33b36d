/*
 * Holds a push's type, subtype and data; Moshi maps the snake_case JSON keys.
 */
package com.lantavia.evrovio.model.push

import com.squareup.moshi.Json

data class NotificationParams(
    @Json(name = "notification_type")
    val notificationType: String,
    @Json(name = "notification_subtype")
    val notificationSubtype: String,
    val data: Data
)
