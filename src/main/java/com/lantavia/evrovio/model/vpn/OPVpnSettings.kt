/*
 * Pairs an SDK setting type with its on or off state.
 */
package com.lantavia.evrovio.model.vpn

import com.lantavia.epaassdk.vpn.SettingType

data class OPVpnSettings(
    val type: SettingType,
    val state: Boolean
)
