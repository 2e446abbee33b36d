package vpn.api

import kotlinx.coroutines.flow.Flow
import app.vpn.config.SessionState

/**
 * Returns the session state wrapped in a Flow.
 */
interface DeviceInfoService {
    fun getDeviceInfo() : Flow<SessionState>
}
