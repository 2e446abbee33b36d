package vpn.api

import Cc.f_2
import app.vpn.config.SessionState

/**
 * Returns the session state wrapped in f_2.
 */
interface DeviceInfoService {
    fun getDeviceInfo() : f_2<SessionState>
}
