package com.lantavia.evrovio.model.method.commands

/**
 * Connect API (cloud request) methods of the "evrovio" channel; the wire names are the ones the
 * handler's log tags use.
 */
enum class ConnectApiMethods(val methodName: String) {
    CLOUD_REQUEST("cloudRequest"),
    CLOUD_REQUEST_DO_REST("cloudRequestDoRest"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Unknown or null names give NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): ConnectApiMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
