/*
 * Turns a notification type string into its enum constant.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadNotificationType(val type: String) {
    NCC("ncc"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(notificationType: String?): PushPayloadNotificationType {
            return notificationType?.let {
                // Only an exact match counts: "ncc" gives NCC, while "NCC" or null gives
                // NOT_SUPPORTED.
                values().find { it.type == notificationType }
            } ?: NOT_SUPPORTED
        }
    }
}
