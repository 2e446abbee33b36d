package com.lantavia.ids.service

/**
 * requested mirrors whether the firewall has the VPN enabled, independent of whether the service
 * runs.
 */
class VpnState2(
    private var requested: Boolean,
    var isOn: Boolean,
    var connectionState: LocalVPNService.VpnState2?,
)
