package com.lantavia.evrovio.model.method.commands

enum class PelriDorMethods(val methodName: String) {
    CMD_ENABLE("enablePelriDor"),
    CMD_DISABLE("disablePelriDor"),
    CMD_GET_STATE("getPelriDorState"),
    CMD_GET_EXCEPTIONS("getPelriDorExceptions"),
    CMD_GET_MISSING_PERMISSIONS("getMissingPermissionsForPelriDor"),
    CMD_ADD_EXCEPTION("addPelriDorException"),
    CMD_REMOVE_EXCEPTION("removePelriDorException"),
    CMD_IS_AVAILABLE("isPelriDorAvailable"),
    CMD_IS_FEATURE_ON("isFeatureOnPelriDor"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Unknown or null input gives NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): PelriDorMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
