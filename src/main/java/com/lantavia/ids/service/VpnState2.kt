package com.lantavia.ids.service

/**
 * requested mirrors whether the firewall has the VPN enabled, independent of whether the service
 * runs.
 */
class VpnState2(
    private var requested: Boolean,
    var isOn: Boolean,
    var connectionState: LocalVPNService.VpnState2?,
) {
    /** The firewall has the VPN enabled and the service's controller runs. */
    val isRunning: Boolean
        get() = requested && isOn
}
