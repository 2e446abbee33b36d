/*
 * Produces a flow of setup results for a given VPN protocol configuration.
 */
package domain.location

import app.vpn.config.VpnProtocolConfig
import kotlinx.coroutines.flow.Flow

interface VpnSetupSource {
    fun createSetupFlow(
        vpnProtocolSettings: VpnProtocolConfig,
    ): Flow<SetupResult>
}
