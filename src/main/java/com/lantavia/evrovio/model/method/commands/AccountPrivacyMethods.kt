package com.lantavia.evrovio.model.method.commands

enum class AccountPrivacyMethods(val methodName: String) {
    ADD_ACCOUNT("addAccount"),
    CHECK_AP_ANDROID("checkAPAndroid"),
    SET_PERIODIC_CHECK("setPeriodicCheck"),
    GET_PERIODIC_CHECK("getPeriodicCheck"),
    SOLVE_LEAK("solveLeak"),
    UNSOLVE_LEAK("unsolveLeak"),
    LIST_AP_ANDROID("listAPAndroid"),
    REMOVE_ACCOUNT("removeAccount"),
    RESEND_VALIDATION("resendValidation"),
    VALIDATE_ACCOUNT("validateAccount"),
    SETUP_SCAN_COMPLETED_NOTIFICATION_SETTINGS("setupScanCompletedNotificationSettings"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Unknown or null input gives NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): AccountPrivacyMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
