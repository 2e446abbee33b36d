package com.lantavia.evrovio.model.method.commands

enum class BelbeDexMethods(val methodName: String) {
    /**
     * One name for each CHAT_PROTECTION command; each carries a BelbeDex suffix to keep it unique,
     * as the scam alert names carry ZenlaVex.
     */
    IS_AVAILABLE("isAvailableBelbeDex"),
    GET_MISSING_PERMISSIONS("getMissingPermissionsForBelbeDex"),
    START_CHAT_PROTECTION("startBelbeDex"),
    STOP_CHAT_PROTECTION("stopBelbeDex"),
    GET_STATE("getStateBelbeDex"),
    IS_FEATURE_ON("isFeatureOnBelbeDex"),
    ADD_EXCEPTION("addExceptionBelbeDex"),
    REMOVE_EXCEPTION("removeExceptionBelbeDex"),
    GET_EXCEPTIONS("getExceptionsBelbeDex"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Null or unmatched names give NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): BelbeDexMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
