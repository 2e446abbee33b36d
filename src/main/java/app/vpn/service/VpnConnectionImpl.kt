/*
 * Implements VpnConnectionManager with no state of its own: each operation calls one injected
 * interactor and turns that interactor's own outcome type into the manager's result type through a
 * private mapping function. connect first resolves a ServerSelector into a location state. Through
 * flatMapLatest it hands a successful location to each, which picks one of five connect routes by
 * protocol config subtype and multihop mode. Every mapper is a when expression with no else
 * branch, so each outcome value yields exactly one result. Only getGeoLocation catches upstream
 * exceptions; any other flow passes them on to its collector.
 */
package app.vpn.service

import app.connect.result.AccountState
import app.connect.result.ConnectOutcome
import app.connect.result.ConnectionInteractor
import app.connect.result.ConnectionResult
import app.connect.result.Connector
import app.connect.result.DisconnectStatus as DisconnectOutcome
import app.connect.result.EventBus
import app.connect.result.IKEv2ConnectInteractor
import domain.location.LocationResult2 as LocationState
import app.connect.result.MultihopConnectOutcome
import app.connect.result.MultihopOpenVpnConnectInteractor
import app.connect.result.NetworkState
import app.connect.result.OpenVpnConnectionResult
import app.connect.result.ProtocolState
import app.connect.result.RegionState
import app.connect.result.ServerState
import app.connect.result.ServiceModule as WireGuardConnectOutcome
import app.vpn.config.ExitCityMode
import app.vpn.config.Location2
import app.vpn.config.LocationFilter
import app.vpn.config.ServerSelector
import app.vpn.config.VpnProtocolConfig
import app.geolocation.GeoLocationResult as GeoLocationOutcome
import app.geolocation.GeoLocationUseCase
import app.interactor.server.FindServers
import app.interactor.server.FindServersResult
import app.interactor.server.ServersLocationRefresher
import app.interactor.server.ServersLocationUpdater
import app.interactor.server.UpdateServers
import app.interactor.server.UpdateServersResult
import app.auth.AuthStore
import app.auth.AuthStoreState
import app.flow.asFlow as toFlow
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

    // Nothing is kept in this class: the callback is assigned to AlwaysOnService.trigger, which
    // lives outside this instance, so it is shared with whatever reads that property rather than
    // tied to one connection.
    override fun setRefreshTrigger(trigger: () -> Unit) { AlwaysOnService.trigger = trigger }

    // Routes a resolved location to a connect interactor: WireGuard and OpenVPN each split into
    // multihop and single-hop, and IKEv2 has one route. Every route maps its own outcome type to
    // ConnectResult with a dedicated mapper, so the mapper must match the interactor it follows.
    private fun each(
        location: Location2,
        vpnProtocolSettings: VpnProtocolConfig
    ): Flow<ConnectResult> {
        // The when is an expression with no else, so it compiles only while these three branches
        // cover every VpnProtocolConfig subtype; a new config subtype needs a branch here.
        return when (vpnProtocolSettings) {
            is VpnProtocolConfig.WireGuardConfig -> {
                // The multihop route is taken only when multihopConnection is
                // ExitCityMode.Enabled; any other ExitCityMode value falls through to the
                // single-hop interactor.
                if (vpnProtocolSettings.multihopConnection is ExitCityMode.Enabled) {
                    // This route emits MultihopConnectOutcome values, which
                    // multihopWireGuardResult translates one by one.
                    connectWithMultihopWireGuardInteractor.connect(
                        location,
                        vpnProtocolSettings
                    ).map(::multihopWireGuardResult)
                } else {
                    // Single-hop WireGuard is started with execute rather than connect. It emits
                    // WireGuardConnectOutcome values, an outcome set unlike the multihop one, so
                    // it has its own mapper.
                    connectWithWireGuardInteractor.execute(
                        location,
                        vpnProtocolSettings
                    ).map(::wireGuardResult)                }
            }

            is VpnProtocolConfig.OpenVpnConfig -> {
                // Same multihop test as the WireGuard branch, applied to the OpenVPN config's own
                // multihopConnection field.
                if (vpnProtocolSettings.multihopConnection is ExitCityMode.Enabled) {
                    // Multihop OpenVPN emits OpenVpnConnectionResult, mapped by openVpnResult. The
                    // single-hop call below emits ConnectOutcome, a smaller set mapped by
                    // connectOutcomeResult.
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
                // IKEv2 has no multihop test, so every Ikev2Config goes to this one interactor and
                // ikev2Result.
                connectWithIKEv2Interactor.connect(
                    location,
                    vpnProtocolSettings
                ).map(::ikev2Result)
            }
        }
    }

    // A failed disconnect arrives as UnableToDisconnect carrying the throwable, so collectors get
    // the error as a value, not as an exception.
    override fun disconnect(): Flow<DisconnectResult> {
        return disconnectFromVpnInteractor.execute().map(::disconnectResult)
    }

    // The interactor reports AuthStoreState values: Failed becomes UnableToListenVpnState with its
    // throwable, and Loaded forwards its vpnState unchanged inside Success.
    override fun observeVpnState(): Flow<VpnStateResult> {
        return observeVpnStateInteractor.observe().map(::vpnStateResult)
    }

    // Location lookup runs first. With flatMapLatest, each new location state cancels collection
    // of the flow started for the previous state and starts one for the new state. For example,
    // Idle followed by Success first yields Reconnecting, then drops that flow for a real
    // connection attempt. The same vpnProtocolSettings are reused for every state.
    override fun connect(
        locationRequest: ServerSelector,
        vpnProtocolSettings: VpnProtocolConfig
    ): Flow<ConnectResult> = locationRequestToLocationInteractor.execute(locationRequest)
        .flatMapLatest { state ->
            when (state) {
                is LocationState.Success -> each(state.location, vpnProtocolSettings)
                // No state other than Success reaches an interactor. Each is turned into a fixed
                // ConnectResult wrapped as a flow by toFlow, so no connection is attempted for it.
                LocationState.NoLocation -> ConnectResult.ConnectionLost.toFlow()
                LocationState.Idle -> ConnectResult.Reconnecting.toFlow()
                LocationState.NoServers -> ConnectResult.Suspended.toFlow()
            }
        }

    // Each FindServersResult becomes a ServersResult through findServersResult, and the
    // LocationFilter is passed to the interactor unchanged.
    override fun getServers(options: LocationFilter): Flow<ServersResult> =
        findServersInteractor.execute(options).map(::findServersResult)

    // Takes no arguments; updateServersResult folds the interactor's many outcomes into fewer
    // ServersUpdateResult values.
    override fun updateServers(): Flow<ServersUpdateResult> =
        updateServersInteractor.execute().map(::updateServersResult)

    // catch sits after map, so it intercepts exceptions thrown by the geolocation flow and by
    // geoLocationResult alike. It emits UnableToFetchGeoLocation, after which the flow completes.
    // Exceptions thrown downstream in the collector are not caught here.
    override fun getGeoLocation(): Flow<GeoLocationResult> =
        geoLocationInteractor.execute().map(::geoLocationResult)
            .catch { ex ->
                emit(GeoLocationResult.UnableToFetchGeoLocation(ex))
            }

    // Only two states exist, so a result is either a throwable for the caller or the current
    // vpnState.
    private fun vpnStateResult(result: AuthStoreState): VpnStateResult = when (result) {
        is AuthStoreState.Failed -> VpnStateResult.UnableToListenVpnState(result.throwable)
        is AuthStoreState.Loaded -> VpnStateResult.Success(result.vpnState)
    }

    private fun disconnectResult(result: DisconnectOutcome) = when (result) {
        // The singleton outcome is matched by equality, while the failure is matched with is so
        // its throwable can be read.
        DisconnectOutcome.Disconnected -> DisconnectResult.Disconnected
        is DisconnectOutcome.UnableToDisconnectFailure -> DisconnectResult.UnableToDisconnect(result.throwable)
    }

    // A service failure passes its message through. An unable-to-obtain failure yields
    // UnableToFetchGeoLocation, the same type the catch in getGeoLocation emits, so thrown and
    // reported failures reach callers as one type.
    private fun geoLocationResult(result: GeoLocationOutcome) = when (result) {
        is GeoLocationOutcome.Success -> GeoLocationResult.Success(result.geoInfo)
        is GeoLocationOutcome.GeoLocationServiceFailure -> GeoLocationResult.ServiceError(result.message)
        GeoLocationOutcome.NotAvailable -> GeoLocationResult.GeoLocationPending
        GeoLocationOutcome.NotSupported -> GeoLocationResult.GeoLocationUnknown
        is GeoLocationOutcome.UnableToObtainGeoInfoFailure -> GeoLocationResult.UnableToFetchGeoLocation(result.throwable)
    }

    private fun findServersResult(result: FindServersResult) = when (result) {
        // An empty server set is reported as Success with an empty list, not as an error; only the
        // failure case carries a throwable.
        FindServersResult.NoServers -> ServersResult.Success(emptyList())
        is FindServersResult.Success -> ServersResult.Success(result.servers)
        is FindServersResult.UnableToFindServersFailure -> ServersResult.UnableToFindServers(result.throwable)
    }

    // Folds many outcomes into fewer results. Success and ServersUpdated both yield Updated, both
    // throwable-carrying failures yield UnableToUpdateServers, and both service failures yield
    // ServiceError with their code and reason.
    private fun updateServersResult(result: UpdateServersResult) = when (result) {
        UpdateServersResult.Started -> ServersUpdateResult.Idle
        UpdateServersResult.Cancelled -> ServersUpdateResult.Cancelled
        UpdateServersResult.AlreadyUpToDate -> ServersUpdateResult.Unchanged
        is UpdateServersResult.UnableToUpdateServersFailure -> ServersUpdateResult.UnableToUpdateServers(result.throwable)
        is UpdateServersResult.UnableFailure -> ServersUpdateResult.UnableToUpdateServers(result.throwable)
        UpdateServersResult.Success, UpdateServersResult.ServersUpdated -> ServersUpdateResult.Updated
        // These five session, configuration, token, gateway and authorization outcomes all become
        // NotUpdated, so the result alone does not say which one occurred.
        UpdateServersResult.NoActiveSession, UpdateServersResult.NoApiConfiguration, UpdateServersResult.NoRefreshToken,
        UpdateServersResult.NoServersGateway, UpdateServersResult.Unauthorized -> ServersUpdateResult.NotUpdated
        UpdateServersResult.NotSupported -> ServersUpdateResult.Skipped
        // Pending and Retrying become the same Pending result.
        UpdateServersResult.Pending, UpdateServersResult.Retrying -> ServersUpdateResult.Pending
        UpdateServersResult.Expired -> ServersUpdateResult.Stale
        // Both fetch errors map to the same NotUpdated result, so callers cannot tell these
        // two outcomes apart.
        UpdateServersResult.ServerFetchError, UpdateServersResult.ServerApiError -> ServersUpdateResult.NotUpdated
        is UpdateServersResult.UpdateServersServiceFailure -> ServersUpdateResult.ServiceError(result.code, result.reason)
        is UpdateServersResult.ServiceFailure -> ServersUpdateResult.ServiceError(result.code, result.reason)
    }

    // Copies the throwable, code, reason or userAccount from each data-carrying outcome into the
    // matching ConnectResult. The singleton outcomes each map to a fixed result.
    private fun multihopWireGuardResult(result: MultihopConnectOutcome) = when (result) {
        is MultihopConnectOutcome.ConnectionFailure -> ConnectResult.ConnectToWireGuardFailure(result.throwable)
        MultihopConnectOutcome.Disconnected -> ConnectResult.AlreadyConnected
        MultihopConnectOutcome.Connecting -> ConnectResult.Cancelled
        MultihopConnectOutcome.Succeeded -> ConnectResult.Authorizing
        MultihopConnectOutcome.Suspended -> ConnectResult.DeviceLimitReached
        MultihopConnectOutcome.Idle -> ConnectResult.ProtocolUnsupported
        MultihopConnectOutcome.Disconnecting -> ConnectResult.KeyGenerationFailed
        MultihopConnectOutcome.Paused -> ConnectResult.ServerUnavailable
        MultihopConnectOutcome.Unknown -> ConnectResult.CertificateInvalid
        MultihopConnectOutcome.Stopped -> ConnectResult.PermissionDenied
        MultihopConnectOutcome.Starting -> ConnectResult.TokenExpired
        // Retrying is the interactor's success outcome.
        MultihopConnectOutcome.Pending -> ConnectResult.Preparing
        MultihopConnectOutcome.Retrying -> ConnectResult.Connected
        MultihopConnectOutcome.Stopping -> ConnectResult.TunnelClosed
        is MultihopConnectOutcome.WireGuardServiceFailure -> ConnectResult.ServiceFailure(code = result.code, reason = result.reason)
        MultihopConnectOutcome.Revoked -> ConnectResult.LocationRestricted
        MultihopConnectOutcome.Cancelled -> ConnectResult.NoNetwork
        MultihopConnectOutcome.Reconnecting -> ConnectResult.NotLoggedIn
        is MultihopConnectOutcome.RefreshTokenFailure -> ConnectResult.UnableToRefreshToken(throwable = result.throwable)
        is MultihopConnectOutcome.RefreshTokenServiceFailure -> ConnectResult.RefreshTokenServiceError(code = result.code, reason = result.reason)
        // Connected yields Preparing, the same result Pending gives above, so the two cannot be
        // told apart from the result alone.
        MultihopConnectOutcome.Connected -> ConnectResult.Preparing
        is MultihopConnectOutcome.InactiveAccountFailure -> ConnectResult.InactiveAccount(result.userAccount)
        is MultihopConnectOutcome.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(result.throwable)
        MultihopConnectOutcome.Expired -> ConnectResult.Timeout
    }

    // Handles only seven outcomes. No token-refresh or service-failure case exists here, so those
    // ConnectResult values never come from the single-hop OpenVPN route. A connection failure
    // becomes ConnectToOpenVpnFailure with its throwable.
    private fun connectOutcomeResult(result: ConnectOutcome) = when (result) {
        is ConnectOutcome.ConnectionFailure -> ConnectResult.ConnectToOpenVpnFailure(throwable = result.throwable)
        ConnectOutcome.Connected -> ConnectResult.PermissionDenied
        ConnectOutcome.Cancelled -> ConnectResult.Preparing
        ConnectOutcome.Disconnected -> ConnectResult.TunnelClosed
        ConnectOutcome.Idle -> ConnectResult.Connected
        is ConnectOutcome.InactiveAccountFailure -> ConnectResult.InactiveAccount(userAccount = result.userAccount)
        is ConnectOutcome.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(throwable = result.throwable)
    }

    // Most singleton outcomes that share a name with MultihopConnectOutcome map to the same result
    // here, e.g. Disconnected to AlreadyConnected and Paused to ServerUnavailable. A connection
    // failure becomes ConnectToOpenVpnFailure, the same type the single-hop OpenVPN mapper uses.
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
        // Pending is the only outcome in this mapper that yields Connected.
        OpenVpnConnectionResult.Pending -> ConnectResult.Connected
        OpenVpnConnectionResult.Waiting -> ConnectResult.TunnelClosed
        OpenVpnConnectionResult.Timeout -> ConnectResult.LocationRestricted
        OpenVpnConnectionResult.Cancelled -> ConnectResult.NoNetwork
        OpenVpnConnectionResult.Reconnecting -> ConnectResult.NotLoggedIn
        is OpenVpnConnectionResult.RefreshTokenFailure -> ConnectResult.UnableToRefreshToken(throwable = result.throwable)
        is OpenVpnConnectionResult.RefreshTokenServiceFailure -> ConnectResult.RefreshTokenServiceError(code = result.code, reason = result.reason)
        // Connected yields Preparing, the same result as in the multihop WireGuard and IKEv2
        // mappers.
        OpenVpnConnectionResult.Connected -> ConnectResult.Preparing
        is OpenVpnConnectionResult.InactiveAccountFailure -> ConnectResult.InactiveAccount(userAccount = result.userAccount)
        is OpenVpnConnectionResult.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(throwable = result.throwable)
    }

    // The account-failure case reads its account from a field named account, not userAccount as in
    // the other mappers. A connection failure becomes ConnectToIKEv2Failure, a type used only by
    // this route.
    private fun ikev2Result(result: ConnectionResult) = when (result) {
        is ConnectionResult.ConnectionFailure -> ConnectResult.ConnectToIKEv2Failure(result.throwable)
        ConnectionResult.Disconnecting -> ConnectResult.PermissionDenied
        // Paused is the interactor's success outcome.
        ConnectionResult.Stopped -> ConnectResult.Preparing
        ConnectionResult.Paused -> ConnectResult.Connected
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
        // Connected and Stopped both yield Preparing, so the result alone does not tell them
        // apart.
        ConnectionResult.Connected -> ConnectResult.Preparing
        is ConnectionResult.InactiveAccountFailure -> ConnectResult.InactiveAccount(userAccount = result.account)
        is ConnectionResult.VerifyAccountFailure -> ConnectResult.VerifyAccountFailure(result.throwable)
    }

    // Error becomes ConnectToWireGuardFailure, the result type the multihop WireGuard mapper gives
    // its connection failure, so both WireGuard routes report connection failures as one type.
    // ApiError becomes ServiceFailure with its code and reason.
    private fun wireGuardResult(result: WireGuardConnectOutcome) = when (result) {
        is WireGuardConnectOutcome.Error -> ConnectResult.ConnectToWireGuardFailure(result.throwable)
        WireGuardConnectOutcome.Pending -> ConnectResult.Preparing
        WireGuardConnectOutcome.ServerNotFound -> ConnectResult.ServerUnavailable
        // Most refresh outcomes map as the multihop WireGuard mapper maps the same refresh results.
        WireGuardConnectOutcome.RefreshSuccess -> ConnectResult.TokenExpired
        WireGuardConnectOutcome.RefreshNotNeeded -> ConnectResult.Cancelled
        WireGuardConnectOutcome.RefreshPending -> ConnectResult.AlreadyConnected
        WireGuardConnectOutcome.RefreshCancelled -> ConnectResult.NotLoggedIn
        // RefreshExpired and ServerNotFound both yield ServerUnavailable.
        WireGuardConnectOutcome.RefreshExpired -> ConnectResult.ServerUnavailable
        is WireGuardConnectOutcome.RefreshServiceFailure -> ConnectResult.RefreshTokenServiceError(code = result.code, reason = result.reason)
        is WireGuardConnectOutcome.RefreshUnableFailure -> ConnectResult.UnableToRefreshToken(throwable = result.throwable)
        WireGuardConnectOutcome.Unavailable -> ConnectResult.Authorizing
        WireGuardConnectOutcome.UuidFailed -> ConnectResult.NoNetwork
        is WireGuardConnectOutcome.ApiError -> ConnectResult.ServiceFailure(code = result.code, reason = result.reason)
        WireGuardConnectOutcome.AccountExpired -> ConnectResult.KeyGenerationFailed
        WireGuardConnectOutcome.AccountNotValidated -> ConnectResult.DeviceLimitReached
        WireGuardConnectOutcome.Timeout -> ConnectResult.LocationRestricted
        WireGuardConnectOutcome.NotReady -> ConnectResult.Timeout
        // AccountVerified yields Preparing, as Pending does.
        WireGuardConnectOutcome.AccountVerified -> ConnectResult.Preparing
        is WireGuardConnectOutcome.VerificationError -> ConnectResult.VerifyAccountFailure(throwable = result.throwable)
        is WireGuardConnectOutcome.AccountNotVerified -> ConnectResult.InactiveAccount(userAccount = result.userAccount)
        // Connected is the only outcome in this mapper that yields ConnectResult.Connected.
        WireGuardConnectOutcome.Connected -> ConnectResult.Connected
    }
}
