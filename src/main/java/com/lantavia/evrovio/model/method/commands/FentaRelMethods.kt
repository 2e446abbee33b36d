/*
 * Maps incoming method-name strings to a fixed set of web-protection commands, so callers can
 * branch on an enum instead of raw text. Each constant holds its exact wire name.
 */
package com.lantavia.evrovio.model.method.commands

enum class FentaRelMethods(val methodName: String) {
    GET_WEB_PROTECTION_STATUS_ANDROID("getFentaRelStatusAndroid"),
    START_WEB_PROTECTION("startFentaRel"),
    STOP_WEB_PROTECTION("stopFentaRel"),
    PAUSE_WEB_PROTECTION("pauseFentaRel"),
    GET_THREATS("getThreats"),
    GET_SCAN_REPORT("getScanReport"),
    GET_TOP_CATEGORIES("getTopCategories"),
    ADD_WHITELIST_DOMAINS("addToWhitelistDomains"),
    GET_WHITELIST_DOMAINS("getWhitelistDomains"),
    REMOVE_WHITELIST_DOMAINS("removeFromWhitelistDomains"),
    SETUP_ANDROID_WEB_PROTECTION_FEATURE_SETTINGS("setupAndroidFentaRelFeatureSettings"),
    REQUEST_VPN_PERMISSION("requestVpnPermissionForFentaRel"),
    CHECK_PROFILE_INSTALLED("checkProfileInstalled"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): FentaRelMethods {
            // The match is exact and case-sensitive, so "StartFentaRel" or null both return
            // NOT_SUPPORTED and never null.
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
