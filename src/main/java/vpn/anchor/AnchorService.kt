package vpn.anchor

import app.vpn.VpnApi
import app.vpn.model.VpnFailure
import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.IpInfo
import com.lantavia.epaassdk.vpn.Location
import com.lantavia.epaassdk.vpn.RemainingTraffic
import com.lantavia.epaassdk.vpn.ResourceType
import com.lantavia.epaassdk.vpn.SupportedProtocol
import com.lantavia.epaassdk.vpn.VpnState
import vpn.settings.VpnSettings

/**
 * The VPN service of the second provider (VpnProvider.Pango). Its SDK is not packaged in this
 * build (CommandsHandler's flavor is "wlOnly"), so every call answers InvalidVpnService and the
 * state stays IDLE; the listeners are kept for the repository that starts it.
 */
class AnchorService(private val settings: VpnSettings) : VpnApi {

    private var errorListener: ((VpnFailure) -> Unit)? = null
    private var stateListener: ((VpnState) -> Unit)? = null
    private var trafficListener: ((Long, Long) -> Unit)? = null
    private var vpnCallListener: ((String, ResourceType) -> Unit)? = null

    fun setErrorListener(listener: (VpnFailure) -> Unit) { errorListener = listener }
    fun setStateListener(listener: (VpnState) -> Unit) { stateListener = listener }
    fun setTrafficListener(listener: (Long, Long) -> Unit) { trafficListener = listener }
    fun setVpnCallListener(listener: (String, ResourceType) -> Unit) { vpnCallListener = listener }

    fun start() {
        stateListener?.invoke(VpnState.IDLE)
    }

    fun release() {
        errorListener = null
        stateListener = null
        trafficListener = null
        vpnCallListener = null
    }

    override suspend fun connect(connectionOptions: ConnectionOptions): VpnFailure? = VpnFailure.InvalidVpnService
    override suspend fun disconnect(): VpnFailure? = null
    override suspend fun terminate(): VpnFailure? = null
    override suspend fun getVpnState(): VpnState = VpnState.IDLE
    override suspend fun getIpInfo(): Pair<IpInfo?, VpnFailure?> = Pair(null, VpnFailure.InvalidVpnService)
    override suspend fun getVirtualLocations(): Pair<List<Location>?, VpnFailure?> = Pair(null, VpnFailure.InvalidVpnService)
    override fun getSupportedProtocols(): List<SupportedProtocol> = emptyList()
    override suspend fun getRemainingTraffic(): Pair<RemainingTraffic?, VpnFailure?> = Pair(null, VpnFailure.InvalidVpnService)
    override suspend fun isVpnEnabled(): Boolean = false
}
