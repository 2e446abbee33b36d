package app.connect.result

import vpn.api.DeviceInfoService

/**
 * The body is empty, as in ConnectionInfoHolder: nothing reads a StateSource member.
 */
class ListenResetStateSource(
    private val listenResetGateway: DeviceInfoService
) : StateSource
