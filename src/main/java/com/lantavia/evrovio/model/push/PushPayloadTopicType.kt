/*
 * Classifies a push payload topic string as event or notification; null or unmatched strings
 * become NOT_SUPPORTED.
 */
package com.lantavia.evrovio.model.push

enum class PushPayloadTopicType(val type: String) {
    EVENT("event"),
    NOTIFICATION("notification"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(topic: String?): PushPayloadTopicType {
            return topic?.let { values().find { it.type == topic } } ?: NOT_SUPPORTED
        }
    }
}
