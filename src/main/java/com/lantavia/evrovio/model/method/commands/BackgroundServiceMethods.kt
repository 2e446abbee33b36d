package com.lantavia.evrovio.model.method.commands

/**
 * Methods of the "evrovio_background_service" channel.
 */
enum class BackgroundServiceMethods(val methodName: String) {
    START_SERVICE("startService"),
    STOP_SERVICE("stopService"),
    DETACH_SERVICE_FROM_FOREGROUND("detachServiceFromForeground"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Unknown or null names give NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): BackgroundServiceMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
