/*
 * Turns a notification subtype string into its enum constant.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadNotificationSubType(val type: String) {
    NEED_MORE_TIME("need_more_time"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(notificationSubType: String?): PushPayloadNotificationSubType {
            return notificationSubType?.let {
                // Case-sensitive: "need_more_time" yields NEED_MORE_TIME, while null or
                // "NEED_MORE_TIME" yields NOT_SUPPORTED.
                values().find { it.type == notificationSubType }
            } ?: NOT_SUPPORTED
        }
    }
}
