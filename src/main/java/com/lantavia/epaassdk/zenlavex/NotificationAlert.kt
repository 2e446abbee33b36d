/*
 * Value type carried by SCAM_ALERT.EVT_ON_NOTIFICATION_ALERT. Equality compares all seven fields.
 */
package com.lantavia.epaassdk.zenlavex

data class NotificationAlert
    (val packageName: String, val title: String, val text: String,
     val bigText: String, val subText: String, val emitTime: Long, val flags: Int)
