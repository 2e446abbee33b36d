/*
 * Lists the operations a VPN backend offers: tunnel control, state, IP info, virtual locations,
 * protocols and remaining traffic. Failures come back as VpnFailure values, and data calls return
 * a pair of result and failure.
 */
package app.vpn

import app.vpn.model.VpnFailure
import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.IpInfo
import com.lantavia.epaassdk.vpn.Location
import com.lantavia.epaassdk.vpn.Protocol
import com.lantavia.epaassdk.vpn.RemainingTraffic
import com.lantavia.epaassdk.vpn.SupportedProtocol
import com.lantavia.epaassdk.vpn.VpnState

interface VpnApi {
    suspend fun connect(connectionOptions: ConnectionOptions): VpnFailure?
    suspend fun disconnect(): VpnFailure?

    /** Logs the service out; [disconnect] only ends the tunnel. */
    suspend fun terminate(): VpnFailure?
    suspend fun getVpnState(): VpnState
    /**
     * Either side of the pair may be null; callers check the failure side.
     */
    suspend fun getIpInfo(): Pair<IpInfo?, VpnFailure?>
    suspend fun getVirtualLocations(): Pair<List<Location>?, VpnFailure?>
    fun getSupportedProtocols(): List<SupportedProtocol>
    suspend fun getRemainingTraffic(): Pair<RemainingTraffic?, VpnFailure?>
    /**
     * The default reports no failure, so backends without this call need not override it.
     */
    suspend fun reportAnchorDeviceId(): VpnFailure? = null
    suspend fun isVpnEnabled(): Boolean

    /**
     * Helper for implementers building their protocol list with per-protocol enabled flags.
     */
    fun Protocol.createSupportedProtocol(enabled: Boolean): SupportedProtocol =
        SupportedProtocol(this, enabled)
}
