/*
 * Names which part of the VPN feature settings an update touches, or All.
 */
package com.lantavia.evrovio.model.settings.feature.vpn

enum class VpnFeatureSettingsUpdateType {
    All,
    Vpn_Unsecured_Wifi_Protection,
    Vpn_Draft_Connection_Options,
    Vpn_Active_Connection_Options;
}
