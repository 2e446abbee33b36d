/*
 * Maps method-name strings to parental-control commands, so callers can dispatch on an enum. The
 * constants carry the exact wire names that fromString compares against.
 */
package com.lantavia.evrovio.model.method.commands

enum class ParentalControlMethods(val methodName: String) {
    GET_PROFILES("getProfiles"),
    GET_PROFILE("getProfile"),
    CREATE_PROFILE("createProfile"),
    UPDATE_PROFILE("updateProfile"),
    DELETE_PROFILE("deleteProfile"),
    SET_ACTIVE_PROFILE("setActiveProfile"),
    GET_ACTIVE_PROFILE("getActiveProfile"),
    GET_PROFILE_DAILY_REPORT("getProfileDailyReport"),
    GET_REQUIREMENTS_STATUS_ANDROID("getRequirementsStatusAndroid"),
    START_REPORTING("startReporting"),
    STOP_REPORTING("stopReporting"),
    REQUEST_EXTRA_TIME("requestExtraTime"),
    GET_PIN("getPin"),
    SETUP_ASK_FOR_MORE_TIME_NOTIFICATION_SETTINGS("setupAskForMoreTimeNotificationSettings"),
    /**
     * The "ForParental" suffix keeps this name apart from the VPN-permission entries in
     * FentaRelMethods and VpnMethods.
     */
    REQUEST_VPN_PERMISSION("requestVpnPermissionForParental"),
    /**
     * "profileInstalled" is distinct from VpnMethods' "profileInstalledVpn" and
     * FentaRelMethods' "checkProfileInstalled".
     */
    PROFILE_INSTALLED("profileInstalled"),
    /**
     * This is the fallback from fromString; its own name is the literal "NOT_SUPPORTED", so that
     * string resolves here too.
     */
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): ParentalControlMethods {
            // values() returns a fresh array on each call, and the scan is linear over it.
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
