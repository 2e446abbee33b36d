package vpn.api

import kotlinx.coroutines.flow.Flow
import app.vpn.config.DeviceUniqueId

/**
 * Despite the name, the result type is DeviceUniqueId.
 */
interface ConnectionStatusService {
    class ConnectionStatusException : RuntimeException()

    fun getConnectionStatus():Flow<DeviceUniqueId>
}
