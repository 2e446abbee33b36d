/*
 * Maps event strings to constants by exact, case-sensitive match.
 */
package com.lantavia.evrovio.model.push

public enum class PushPayloadEventType(val type: String) {
    DEVICE_REMOVED("device_removed"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(event: String?): PushPayloadEventType {
            // Null or unmatched input, like "Device_Removed", falls back to NOT_SUPPORTED.
            return event?.let { values().find { it.type == event } } ?: NOT_SUPPORTED
        }
    }
}
