/*
 * Declares the contract for connecting to a location with WireGuard settings, returning
 * ServiceModule values as a flow.
 */
package app.connect.result

import app.vpn.config.Location2
import app.vpn.config.VpnProtocolConfig.WireGuardConfig
import kotlinx.coroutines.flow.Flow

interface ConnectionInteractor {
    fun execute(location: Location2, protocolSettings: WireGuardConfig): Flow<ServiceModule>
}
