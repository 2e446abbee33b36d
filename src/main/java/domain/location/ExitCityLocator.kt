/*
 * Contract for resolving a requested exit city against an entry location and protocol settings,
 * emitting results as a flow.
 */
package domain.location

import kotlinx.coroutines.flow.Flow
import app.vpn.config.Location2
import app.vpn.config.ServerSelector
import app.vpn.config.VpnProtocolConfig

interface ExitCityLocator {
    fun locateExit(
        exitCityRequest: ServerSelector.ByCityName,
        entryLocation: Location2,
        vpnProtocolSettings: VpnProtocolConfig,
    ): Flow<ExitCityResult>
}
