package vpn.api

import kotlinx.coroutines.flow.Flow
import app.vpn.config.DeviceUniqueId

/**
 * Despite the interface's name, it yields the DeviceUniqueId.
 */
interface ConnectionStatusService {
    class ConnectionStatusException : RuntimeException()

    fun getDeviceUniqueId():Flow<DeviceUniqueId>
}
