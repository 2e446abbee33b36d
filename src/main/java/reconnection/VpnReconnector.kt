package reconnection

import app.log.VpnLogger
import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.VPN
import evrovio.sdk.SdkFacade
import vpn.settings.VpnSettings

/**
 * Connects the VPN again after the app was stopped with its tunnel up. The command goes through the
 * SDK's manager, so its login and subscription checks apply as for any connect; once the tunnel is
 * up the repository records it as connected again.
 */
class VpnReconnector(private val settings: VpnSettings) {

    companion object {
        @Volatile
        private var reconnecting = false

        /** Forgets a reconnect still waiting for its answer, so the next one is sent. */
        fun reset() {
            reconnecting = false
        }
    }

    fun reconnect() {
        if (reconnecting) return
        reconnecting = true

        // The last connection's blocker options, as WlService reported them (securityFlags' bits).
        val flags = if (settings.currentAdSetting) settings.lastReportedBlockerMetadata else 0
        val options = ConnectionOptions(
            security = flags and 1 != 0,
            adBlocker = flags and 2 != 0,
            antiTracker = flags and 4 != 0,
            ncc = flags and 8 != 0
        )
        VpnLogger.logWarning("VpnReconnector reconnect with $options")
        SdkFacade.dispatchCommand(VPN.CMD_CONNECT(options) { response ->
            VpnLogger.logWarning("VpnReconnector reconnect answered $response")
            reconnecting = false
        })
    }
}
