package vpn.service

import app.vpn.VpnApi
import app.vpn.model.VpnFailure

/**
 * A VPN service that signs in with the app cloud's OAuth token and reports the device id its own
 * provider gives it (the anchor device id) to the app cloud.
 */
interface ConnectService : VpnApi {
    suspend fun getAnchorDeviceId(): String?
    suspend fun login(accessToken: String): VpnFailure?
}
