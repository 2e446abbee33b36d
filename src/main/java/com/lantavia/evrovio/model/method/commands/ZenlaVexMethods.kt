package com.lantavia.evrovio.model.method.commands

enum class ZenlaVexMethods(val methodName: String) {
    /**
     * Every name except the notification and overlay setup ones carries a ZenlaVex suffix to keep
     * it unique.
     */
    GET_MISSING_PERMISSIONS("getMissingPermissionsForZenlaVex"),
    IS_FEATURE_ON("isFeatureOnZenlaVex"),
    START_SCAM_ALERT("startZenlaVex"),
    STOP_SCAM_ALERT("stopZenlaVex"),
    SETUP_THREAT_URL_ALERT_NOTIFICATION_SETTINGS("setupThreatUrlAlertNotificationSettings"),
    SETUP_THREAT_URL_ALERT_OVERLAY_SETTINGS("setupThreatUrlAlertOverlaySettings"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        /**
         * Null or unmatched names give NOT_SUPPORTED.
         */
        fun fromString(methodName: String?): ZenlaVexMethods {
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
