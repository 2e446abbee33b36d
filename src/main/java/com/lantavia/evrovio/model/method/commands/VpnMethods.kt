/*
 * Maps method-name strings to VPN commands, so callers can dispatch on an enum. Most names end in
 * "Vpn", keeping them apart from identically named actions in the other command enums.
 */
package com.lantavia.evrovio.model.method.commands

enum class VpnMethods(val methodName: String) {
    CONNECT("connectVpn"),
    DISCONNECT("disconnectVpn"),
    LOCATIONS("locationsVpn"),
    PROTOCOLS("protocolsVpn"),
    FETCH_IP("fetchIpVpn"),
    CONFIGURE("configureVpn"),
    IS_CONFIGURED("isConfiguredVpn"),
    GET_REMAINING_TRAFFIC("getRemainingTrafficVpn"),
    GET_STATE("getStateVpn"),
    REQUEST_VPN_PERMISSION("requestVpnPermissionVpn"),
    PROFILE_INSTALLED("profileInstalledVpn"),
    CURRENT_VPN_PROVIDER("currentVpnProviderVpn"),
    SET_SETTING("setSettingVpn"),
    GET_SETTING("getSettingVpn"),
    SET_SETTING_RESOURCE("setSettingResourceVpn"),
    GET_SETTING_RESOURCE("getSettingResourceVpn"),
    REFRESH_STATISTICS("refreshStatisticsVpn"),
    SETUP_VPN_FEATURE_SETTINGS("setupVpnFeatureSettingsVpn"),
    /**
     * This name ends without the "Vpn" suffix that the entries above carry.
     */
    SETUP_VPN_NOTIFICATIONS_SETTINGS("setupAndroidVpnNotificationsSettings"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): VpnMethods {
            // All names here are distinct, so at most one constant can match; null or unknown
            // input yields NOT_SUPPORTED.
            return values().firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
        }
    }
}
