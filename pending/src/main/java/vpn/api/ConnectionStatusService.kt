package vpn.api

import Cc.f_2
import app.vpn.config.DeviceUniqueId

/**
 * Despite the name, the result type is DeviceUniqueId.
 */
interface ConnectionStatusService {
    class ConnectionStatusException : RuntimeException()

    fun getConnectionStatus():f_2<DeviceUniqueId>
}
