package com.lantavia.evrovio.model.push

import json.JsonField

/**
 * Maps the snake_case wire keys "notification_type" and "notification_subtype" onto these
 * properties; both are non-null.
 */
data class NotificationParams(
    @JsonField(name = "notification_type")
    val notificationType: String,
    @JsonField(name = "notification_subtype")
    val notificationSubtype: String,
    val data: Data
)
