/*
 * Declares the contract a VPN backend offers its callers. Every operation except setRefreshTrigger
 * returns a Flow of a sealed result type, so a caller collects the flow and branches on the
 * subtypes with a when expression. Failures arrive as values: either a nullable Throwable or a
 * numeric code with a nullable reason. The interface holds no state and sets no call order between
 * connecting, disconnecting and refreshing servers.
 */
package app.vpn.service

import app.vpn.config.GeoInfo
import app.vpn.config.Location2
import app.vpn.config.LocationFilter
import app.vpn.config.ServerSelector
import app.vpn.config.UserAccount
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.VpnState2
import kotlinx.coroutines.flow.Flow

interface VpnConnectionManager {
    fun observeVpnState(): Flow<VpnStateResult>
    /**
     * The return type is a Flow rather than a single value, so one call can emit several results,
     * such as Preparing and then Authorizing before Connected or a failure, and a collector must
     * keep reading past the progress states.
     */
    fun connect(locationRequest: ServerSelector, vpnProtocolSettings: VpnProtocolConfig): Flow<ConnectResult>
    fun disconnect(): Flow<DisconnectResult>
    fun updateServers(): Flow<ServersUpdateResult>
    fun getServers(options: LocationFilter): Flow<ServersResult>
    fun getGeoLocation(): Flow<GeoLocationResult>
    /**
     * The callback takes no arguments and returns nothing, so any data it needs must come from
     * state the caller captures.
     */
    fun setRefreshTrigger(trigger: () -> Unit)

    sealed class VpnStateResult {
        data class Success(val vpnState: VpnState2) : VpnStateResult()
        // The cause is nullable, so a handler must cope with a failure that carries no Throwable.
        data class UnableToListenVpnState(val throwable: Throwable?) : VpnStateResult()
    }

    /**
     * Progress, success and failure cases share this one sealed hierarchy. Adding a subtype breaks
     * every exhaustive when over it until that case is handled.
     */
    sealed class ConnectResult {
        object Preparing : ConnectResult()
        object Authorizing : ConnectResult()
        object Connected : ConnectResult()
        data class UnableToRefreshToken(val throwable: Throwable?) : ConnectResult()
        data class ConnectToWireGuardFailure(val throwable: Throwable?) : ConnectResult()
        data class ConnectToIKEv2Failure(val throwable: Throwable?) : ConnectResult()
        data class ConnectToOpenVpnFailure(val throwable: Throwable?) : ConnectResult()
        object Cancelled : ConnectResult()

        object AlreadyConnected : ConnectResult()

        object NoNetwork : ConnectResult()

        object Timeout : ConnectResult()

        data class InactiveAccount(val userAccount: UserAccount) : ConnectResult()

        object NotLoggedIn : ConnectResult()

        data class VerifyAccountFailure(val throwable: Throwable? = null) : ConnectResult()

        object ServerUnavailable : ConnectResult()

        object ProtocolUnsupported : ConnectResult()

        object LocationRestricted : ConnectResult()

        object DeviceLimitReached : ConnectResult()

        object KeyGenerationFailed : ConnectResult()

        object CertificateInvalid : ConnectResult()

        object PermissionDenied : ConnectResult()

        object TokenExpired : ConnectResult()

        /**
         * The reason is nullable, so code that builds a message should rely on the numeric code
         * alone.
         */
        data class RefreshTokenServiceError(val code: Int, val reason: String?) : ConnectResult()

        object TunnelClosed : ConnectResult()

        object ConnectionLost : ConnectResult()

        object Reconnecting : ConnectResult()

        object Suspended : ConnectResult()

        data class ServiceFailure(val code: Int, val reason: String?) : ConnectResult()
    }

    sealed class DisconnectResult {
        object Disconnected : DisconnectResult()
        data class UnableToDisconnect(val throwable: Throwable?) : DisconnectResult()
    }

    sealed class GeoLocationResult {
        data class Success(val geoInfo: GeoInfo) : GeoLocationResult()
        data class UnableToFetchGeoLocation(val throwable: Throwable?) : GeoLocationResult()
        /**
         * Both objects carry no data, so neither pending nor unknown gives the caller any partial
         * location.
         */
        object GeoLocationPending : GeoLocationResult()
        object GeoLocationUnknown : GeoLocationResult()
        data class ServiceError(val message: String?) : GeoLocationResult()
    }

    sealed class ServersUpdateResult {
        object Updated : ServersUpdateResult()
        object NotUpdated : ServersUpdateResult()
        object Skipped : ServersUpdateResult()
        object Pending : ServersUpdateResult()
        object Unchanged : ServersUpdateResult()
        object Stale : ServersUpdateResult()
        data class ServiceError(val code: Int, val reason: String?) : ServersUpdateResult()
        object Idle : ServersUpdateResult()
        data class UnableToUpdateServers(val throwable: Throwable?) : ServersUpdateResult()
        object Cancelled : ServersUpdateResult()
    }

    sealed class ServersResult {
        /**
         * Loading lets a flow emit something before it delivers the server list or the failure.
         */
        object Loading : ServersResult()
        data class Success(val servers: List<Location2.Server>) : ServersResult()
        data class UnableToFindServers(val throwable: Throwable?) : ServersResult()
    }
}
