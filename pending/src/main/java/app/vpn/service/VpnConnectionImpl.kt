package app.vpn.service

import app.connect.result.AccountState
import app.connect.result.ConnectOutcome
import app.connect.result.ConnectionInteractor
import app.connect.result.ConnectionResult
import app.connect.result.Connector
import app.connect.result.DisconnectOutcome
import app.connect.result.EventBus
import app.connect.result.IKEv2ConnectInteractor
import app.connect.result.LocationState
import app.connect.result.MultihopConnectOutcome
import app.connect.result.MultihopOpenVpnConnectInteractor
import app.connect.result.NetworkState
import app.connect.result.OpenVpnConnectionResult
import app.connect.result.ProtocolState
import app.connect.result.RegionState
import app.connect.result.ServerState
import app.connect.result.WireGuardConnectOutcome
import app.vpn.config.ExitCityMode
import app.vpn.config.Location2
import app.vpn.config.LocationFilter
import app.vpn.config.ServerSelector
import app.vpn.config.VpnProtocolConfig
import app.geolocation.GeoLocationOutcome
import app.geolocation.GeoLocationUseCase
import app.interactor.server.FindServers
import app.interactor.server.FindServersResult
import app.interactor.server.ServersLocationRefresher
import app.interactor.server.ServersLocationUpdater
import app.interactor.server.UpdateServers
import app.interactor.server.UpdateServersResult
import app.auth.AuthStore
import app.auth.AuthStoreState
import app.util.toFlow
import app.vpn.service.VpnConnectionManager.ConnectResult
import app.vpn.service.VpnConnectionManager.DisconnectResult
import app.vpn.service.VpnConnectionManager.GeoLocationResult
import app.vpn.service.VpnConnectionManager.ServersResult
import app.vpn.service.VpnConnectionManager.ServersUpdateResult
import app.vpn.service.VpnConnectionManager.VpnStateResult
import com.velvivia.vpnsdk.sdk.AlwaysOnService
import kotlinx.coroutines.flow.*

internal class VpnConnectionImpl(
    private val geoLocationInteractor: GeoLocationUseCase,
    private val findServersInteractor: FindServers,
    private val findCitiesInteractor: ServersLocationUpdater,
    private val findCountriesInteractor: ServersLocationRefresher,
    private val updateServersInteractor: UpdateServers,
    private val disconnectFromVpnInteractor: EventBus,
    private val observeVpnStateInteractor: AuthStore,
    private val getConnectionInfoInteractor: NetworkState,
    private val connectWithWireGuardInteractor: ConnectionInteractor,
    private val connectWithOpenVpnInteractor: Connector,
    private val connectWithIKEv2Interactor: AccountState,
    private val prepareThreatProtectionInteractor: RegionState,
    private val locationRequestToLocationInteractor: ServerState,
    private val getOpenVpnAvailablePortsInteractor: ProtocolState,
    private val connectWithMultihopOpenVpnInteractor: IKEv2ConnectInteractor,
    private val connectWithMultihopWireGuardInteractor: MultihopOpenVpnConnectInteractor,
) : VpnConnectionManager {

    // Passes the callback straight to the SDK's always-on service and keeps no copy in this class.
    override fun setRefreshTrigger(trigger: () -> Unit) = AlwaysOnService.setTrigger(trigger)

    // Picks the interactor from the concrete protocol config and its multihop setting. Every
    // branch turns that interactor's own outcome type into the shared ConnectResult, so callers
    // see one result type whatever the protocol.
    private fun each(
        location: Location2,
        vpnProtocolSettings: VpnProtocolConfig
    ): Flow<ConnectResult> {
        // The when covers every VpnProtocolConfig subtype with no else branch. A new protocol
        // config therefore fails to compile here until it gets its own branch.
        return when (vpnProtocolSettings) {
            is VpnProtocolConfig.WireGuardConfig -> {
                // Only ExitCityMode.Enabled selects the multihop path. Any other mode uses the
                // single-hop WireGuard interactor.
                if (vpnProtocolSettings.multihopConnection is ExitCityMode.Enabled) {
                    connectWithMultihopWireGuardInteractor.connect(
                        location,
                        vpnProtocolSettings
                    ).map(::multihopWireGuardResult)
                } else {
                    connectWithWireGuardInteractor.execute(
                        location,
                        vpnProtocolSettings
                    ).map(::wireGuardResult)                }
            }

            is VpnProtocolConfig.OpenVpnConfig -> {
                // Uses the same multihop test as the WireGuard branch, but with the OpenVpn
                // interactors and their own result mappers.
                if (vpnProtocolSettings.multihopConnection is ExitCityMode.Enabled) {
                    connectWithMultihopOpenVpnInteractor.connect(
                        location,
                        vpnProtocolSettings
                    ).map(::openVpnResult)
                } else {
                    connectWithOpenVpnInteractor.connect(
                        location,
                        vpnProtocolSettings
                    ).map(::connectOutcomeResult)
                }
            }

            is VpnProtocolConfig.Ikev2Config -> {
                // IKEv2 has no multihop branch, so any multihop setting has no effect on this
                // path.
                connectWithIKEv2Interactor.connect(
                    location,
                    vpnProtocolSettings
                ).map(::ikev2Result)
            }
        }
    }

    // Each outcome is mapped one to one, so the returned flow emits exactly as many items as the
    // interactor's flow.
    override fun disconnectFromVpn(): Flow<DisconnectResult> {
        return disconnectFromVpnInteractor.observe().map(::disconnectResult)
    }

    // Only the Loaded state carries a vpnState. A Failed state is passed on as a result holding
    // its throwable, not thrown.
    override fun listenVpnState(): Flow<VpnStateResult> {
        return observeVpnStateInteractor.observe().map(::vpnStateResult)
    }

    // Each emission from the location lookup replaces the previous one because flatMapLatest
    // cancels the running connect flow, so a new Available location abandons an attempt that is
    // still in progress and starts over.
    override fun connectToVpn(
        locationRequest: ServerSelector,
        vpnProtocolSettings: VpnProtocolConfig
    ): Flow<ConnectResult> = locationRequestToLocationInteractor.execute(locationRequest)
        .flatMapLatest { state ->
            when (state) {
                is LocationState.Available -> each(state.location, vpnProtocolSettings)
                // Lost, Reconnecting and Suspended each produce a single result and start no
                // connect call, so no protocol interactor runs until a location becomes Available
                // again.
                LocationState.Lost -> ConnectResult.ConnectionLost.toFlow()
                LocationState.Reconnecting -> ConnectResult.Reconnecting.toFlow()
                LocationState.Suspended -> ConnectResult.Suspended.toFlow()
            }
        }

    override fun findServers(options: LocationFilter): Flow<ServersResult> =
        findServersInteractor.execute(options).map(::findServersResult)

    override fun updateServers(): Flow<ServersUpdateResult> =
        updateServersInteractor.execute().map(::updateServersResult)

    // The catch sits after map, so an exception thrown by the use case or by the mapper ends the
    // flow with one UnableToFetchGeoLocation carrying that exception. The caller does not see it
    // thrown.
    override fun fetchGeoLocation(): Flow<GeoLocationResult> =
        geoLocationInteractor.execute().map(::geoLocationResult)
            .catch { ex ->
                emit(GeoLocationResult.UnableToFetchGeoLocation(ex))
            }

    // Both AuthStoreState subtypes are matched, so this mapper never throws for a known state.
    private fun vpnStateResult(result: AuthStoreState): VpnStateResult = when (result) {
        is AuthStoreState.Failed -> VpnStateResult.UnableToListenVpnState(result.throwable)
        is AuthStoreState.Loaded -> VpnStateResult.VpnStateAvailable(result.vpnState)
    }

    // Ok is matched as an object and Failure by type, because only Failure carries a throwable to
    // pass on.
    private fun disconnectResult(result: DisconnectOutcome) = when (result) {
        DisconnectOutcome.Ok -> DisconnectResult.Disconnected
        is DisconnectOutcome.Failure -> DisconnectResult.UnableToDisconnect(result.throwable)
    }

    // NotAvailable and NotSupported become separate results, Pending and Unknown, so callers can
    // tell them apart. Only Success carries geoInfo.
    private fun geoLocationResult(result: GeoLocationOutcome) = when (result) {
        is GeoLocationOutcome.Success -> GeoLocationResult.GeoLocationFound(result.geoInfo)
        is GeoLocationOutcome.ServiceFailure -> GeoLocationResult.GeoServiceError(result.message)
        GeoLocationOutcome.NotAvailable -> GeoLocationResult.GeoLocationPending
        GeoLocationOutcome.NotSupported -> GeoLocationResult.GeoLocationUnknown
        is GeoLocationOutcome.UnableToObtainGeoInfoFailure -> GeoLocationResult.UnableToFetchGeoLocation(result.throwable)
    }

    // Loading is passed through, so the caller can receive a Loading item before Found or Failed.
    private fun findServersResult(result: FindServersResult) = when (result) {
        FindServersResult.Loading -> ServersResult.Loading
        is FindServersResult.Found -> ServersResult.ServersFound(result.servers)
        is FindServersResult.Failed -> ServersResult.UnableToFindServers(result.throwable)
    }

    // Most outcomes map to a result of the same name. Only UnableToUpdate and ServiceError carry
    // payload, and ServiceError passes both its code and its reason.
    private fun updateServersResult(result: UpdateServersResult) = when (result) {
        UpdateServersResult.Idle -> ServersUpdateResult.Idle
        UpdateServersResult.Cancelled -> ServersUpdateResult.Cancelled
        UpdateServersResult.Unchanged -> ServersUpdateResult.Unchanged
        is UpdateServersResult.UnableToUpdate -> ServersUpdateResult.UnableToUpdateServers(result.throwable)
        UpdateServersResult.Updated -> ServersUpdateResult.Updated
        UpdateServersResult.NotUpdated -> ServersUpdateResult.NotUpdated
        UpdateServersResult.Skipped -> ServersUpdateResult.Skipped
        UpdateServersResult.Pending -> ServersUpdateResult.Pending
        UpdateServersResult.Stale -> ServersUpdateResult.Stale
        // Failed and NotUpdated map to the same NotUpdated result, so callers cannot tell these
        // two outcomes apart.
        UpdateServersResult.Failed -> ServersUpdateResult.NotUpdated
        is UpdateServersResult.ServiceError -> ServersUpdateResult.ServiceError(result.code, result.reason)
    }

    // The when is exhaustive over MultihopConnectOutcome. A new outcome subtype has to be given a
    // ConnectResult here before this compiles.
    private fun multihopWireGuardResult(result: MultihopConnectOutcome) = when (result) {
        is MultihopConnectOutcome.ConnectionFailure -> ConnectResult.ConnectToWireGuardFailure(result.throwable)
        MultihopConnectOutcome.Disconnected -> ConnectResult.AlreadyConnected
        MultihopConnectOutcome.Connecting -> ConnectResult.Cancelled
        MultihopConnectOutcome.Authorizing -> ConnectResult.Authorizing
        MultihopConnectOutcome.Authenticating -> ConnectResult.DeviceLimitReached
        MultihopConnectOutcome.Idle -> ConnectResult.ProtocolUnsupported
        MultihopConnectOutcome.Disconnecting -> ConnectResult.KeyGenerationFailed
        MultihopConnectOutcome.Paused -> ConnectResult.ServerUnavailable
        MultihopConnectOutcome.Unknown -> ConnectResult.CertificateInvalid
        MultihopConnectOutcome.Stopped -> ConnectResult.PermissionDenied
        MultihopConnectOutcome.Started -> ConnectResult.TokenExpired
        // Pending and Retrying share one branch, so both show up as Preparing.
        MultihopConnectOutcome.Pending, MultihopConnectOutcome.Retrying -> ConnectResult.Preparing
        MultihopConnectOutcome.Waiting -> ConnectResult.TunnelClosed
        is MultihopConnectOutcome.WireGuardServiceFailure -> ConnectResult.ServiceFailure(code = result.code, reason = result.reason)
        MultihopConnectOutcome.Idle -> ConnectResult.ProtocolUnsupported
        MultihopConnectOutcome.Timeout -> ConnectResult.LocationRestricted
        MultihopConnectOutcome.Cancelled -> ConnectResult.NoNetwork
        MultihopConnectOutcome.Reconnecting -> ConnectResult.NotLoggedIn
        is MultihopConnectOutcome.RefreshTokenFailure -> ConnectResult.UnableToRefreshToken(throwable = result.throwable)
        is MultihopConnectOutcome.RefreshTokenServiceFailure -> ConnectResult.RefreshTokenServiceError(code = result.code, reason = result.reason)
        MultihopConnectOutcome.Connected -> ConnectResult.Connected
        is MultihopConnectOutcome.InactiveAccountFailure -> ConnectResult.InactiveAccount(result.userAccount)
        is MultihopConnectOutcome.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(result.throwable)
        is MultihopConnectOutcome.Expired -> ConnectResult.Expired
    }

    // ConnectOutcome has fewer cases than the other outcome types, so this single-hop OpenVpn
    // mapper can produce only a subset of ConnectResult values.
    private fun connectOutcomeResult(result: ConnectOutcome) = when (result) {
        is ConnectOutcome.ConnectionFailure -> ConnectResult.ConnectToOpenVpnFailure(throwable = result.throwable)
        ConnectOutcome.Connected -> ConnectResult.PermissionDenied
        ConnectOutcome.Cancelled -> ConnectResult.Preparing
        ConnectOutcome.Disconnected -> ConnectResult.TunnelClosed
        ConnectOutcome.Idle -> ConnectResult.Connected
        is ConnectOutcome.InactiveAccountFailure -> ConnectResult.InactiveAccount(account = result.userAccount)
        is ConnectOutcome.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(throwable = result.throwable)
    }

    // OpenVpn failures become ConnectToOpenVpnFailure, while a service failure passes on its code
    // and reason unchanged.
    private fun openVpnResult(result: OpenVpnConnectionResult) = when (result) {
        is OpenVpnConnectionResult.ConnectionFailure -> ConnectResult.ConnectToOpenVpnFailure(throwable = result.throwable)
        OpenVpnConnectionResult.Disconnected -> ConnectResult.AlreadyConnected
        OpenVpnConnectionResult.Connecting -> ConnectResult.Cancelled
        OpenVpnConnectionResult.Authenticating -> ConnectResult.DeviceLimitReached
        OpenVpnConnectionResult.Idle -> ConnectResult.ProtocolUnsupported
        OpenVpnConnectionResult.Disconnecting -> ConnectResult.KeyGenerationFailed
        OpenVpnConnectionResult.Paused -> ConnectResult.ServerUnavailable
        OpenVpnConnectionResult.Unknown -> ConnectResult.CertificateInvalid
        OpenVpnConnectionResult.Stopped -> ConnectResult.PermissionDenied
        OpenVpnConnectionResult.Started -> ConnectResult.TokenExpired
        is OpenVpnConnectionResult.OpenVpnServiceFailure -> ConnectResult.ServiceFailure(code = result.code, reason = result.reason)
        OpenVpnConnectionResult.Pending -> ConnectResult.Preparing
        OpenVpnConnectionResult.Waiting -> ConnectResult.TunnelClosed
        OpenVpnConnectionResult.Idle -> ConnectResult.ProtocolUnsupported
        OpenVpnConnectionResult.Timeout -> ConnectResult.LocationRestricted
        OpenVpnConnectionResult.Cancelled -> ConnectResult.NoNetwork
        OpenVpnConnectionResult.Reconnecting -> ConnectResult.NotLoggedIn
        is OpenVpnConnectionResult.RefreshTokenFailure -> ConnectResult.UnableToRefreshToken(throwable = result.throwable)
        is OpenVpnConnectionResult.RefreshTokenServiceFailure -> ConnectResult.RefreshTokenServiceError(code = result.code, reason = result.reason)
        OpenVpnConnectionResult.Connected -> ConnectResult.Connected
        is OpenVpnConnectionResult.InactiveAccountFailure -> ConnectResult.InactiveAccount(account = result.userAccount)
        is OpenVpnConnectionResult.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(throwable = result.throwable)
    }

    // The IKEv2 outcome type names its account field account rather than userAccount, so
    // InactiveAccount is built from that field here.
    private fun ikev2Result(result: ConnectionResult) = when (result) {
        is ConnectionResult.ConnectionFailure -> ConnectResult.ConnectToIKEv2Failure(result.throwable)
        ConnectionResult.Disconnecting -> ConnectResult.PermissionDenied
        // Stopped and Paused share one branch, so both show up as Preparing.
        ConnectionResult.Stopped, ConnectionResult.Paused -> ConnectResult.Preparing
        ConnectionResult.Started -> ConnectResult.TunnelClosed
        ConnectionResult.Disconnected -> ConnectResult.AlreadyConnected
        is ConnectionResult.Ikev2ServiceFailure -> ConnectResult.ServiceFailure(code = result.code, reason = result.reason)
        ConnectionResult.Unknown -> ConnectResult.TokenExpired
        ConnectionResult.Connecting -> ConnectResult.Cancelled
        ConnectionResult.Authenticating -> ConnectResult.DeviceLimitReached
        ConnectionResult.Idle -> ConnectResult.ProtocolUnsupported
        ConnectionResult.Timeout -> ConnectResult.LocationRestricted
        ConnectionResult.Cancelled -> ConnectResult.NoNetwork
        ConnectionResult.Reconnecting -> ConnectResult.NotLoggedIn
        is ConnectionResult.RefreshTokenFailure -> ConnectResult.UnableToRefreshToken(result.throwable)
        is ConnectionResult.RefreshTokenServiceFailure -> ConnectResult.RefreshTokenServiceError(code = result.code, reason = result.reason)
        ConnectionResult.Connected -> ConnectResult.Connected
        is ConnectionResult.InactiveAccountFailure -> ConnectResult.InactiveAccount(account = result.account)
        is ConnectionResult.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(result.throwable)
    }

    // Connection failures here become ConnectToWireGuardFailure, the same result the multihop
    // WireGuard mapper uses, so callers cannot tell from the result which WireGuard path failed.
    private fun wireGuardResult(result: WireGuardConnectOutcome) = when (result) {
        is WireGuardConnectOutcome.ConnectionFailure -> ConnectResult.ConnectToWireGuardFailure(result.throwable)
        WireGuardConnectOutcome.Connecting -> ConnectResult.Cancelled
        WireGuardConnectOutcome.Idle -> ConnectResult.ProtocolUnsupported
        WireGuardConnectOutcome.Started -> ConnectResult.TokenExpired
        is WireGuardConnectOutcome.ServiceFailure -> ConnectResult.ServiceFailure(code = result.code, reason = result.reason)
        WireGuardConnectOutcome.Authorizing -> ConnectResult.Authorizing
        WireGuardConnectOutcome.Stopped -> ConnectResult.PermissionDenied
        // Pending and Retrying collapse to Preparing, matching the multihop WireGuard mapping.
        WireGuardConnectOutcome.Pending, WireGuardConnectOutcome.Retrying -> ConnectResult.Preparing
        WireGuardConnectOutcome.Waiting -> ConnectResult.TunnelClosed
        WireGuardConnectOutcome.Disconnected -> ConnectResult.AlreadyConnected
        WireGuardConnectOutcome.Authenticating -> ConnectResult.DeviceLimitReached
        WireGuardConnectOutcome.Idle -> ConnectResult.ProtocolUnsupported
        WireGuardConnectOutcome.Timeout -> ConnectResult.LocationRestricted
        WireGuardConnectOutcome.Cancelled -> ConnectResult.NoNetwork
        WireGuardConnectOutcome.Reconnecting -> ConnectResult.NotLoggedIn
        is WireGuardConnectOutcome.RefreshTokenFailure -> ConnectResult.UnableToRefreshToken(throwable = result.throwable)
        is WireGuardConnectOutcome.RefreshTokenServiceFailure -> ConnectResult.RefreshTokenServiceError(code = result.code, reason = result.reason)
        WireGuardConnectOutcome.Connected -> ConnectResult.Connected
        is WireGuardConnectOutcome.InactiveAccountFailure -> ConnectResult.InactiveAccount(account = result.userAccount)
        is WireGuardConnectOutcome.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(throwable = result.throwable)
        is WireGuardConnectOutcome.Expired -> ConnectResult.Expired
    }
}
