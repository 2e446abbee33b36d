/*
 * Associates an SDK setting resource type with a list of strings.
 */
package com.lantavia.evrovio.model.vpn

import com.lantavia.epaassdk.vpn.SettingResource

data class OPVpnSettingsResource(
        val type: SettingResource,
        val resources: List<String>
)
