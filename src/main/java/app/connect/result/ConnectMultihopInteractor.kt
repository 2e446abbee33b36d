/*
 * Connects a multihop WireGuard tunnel as one cold flow that runs a fixed sequence of steps:
 * tunnel setup, access-token refresh, account check, device id lookup, exit-city selection,
 * multihop config fetch with retries, entry and exit server lookup, a state check, the tunnel
 * start and saving the connection info. Each step either passes its value on or emits one outcome
 * and ends the flow, and a few empty results end it with no emission at all. Progress and error
 * text is pushed to the external VPN state gateway along the way, and step 7 reads that shared
 * state back before connecting.
 */
package app.connect.result

import app.account.AccountResult
import app.account.DeviceInfoProvider
import app.account.DeviceInfoResult
import app.account.RefreshTokenResult
import app.account.TokenRefresher
import app.account.UserAccountProvider
import kotlinx.coroutines.flow.catch
import app.connect.result.MultihopConnectOutcome as ConnectionResult
import logging.AppLogger
import app.repository.ActiveUserSessionRepository
import app.repository.ApiConfigurationRepository
import app.repository.ConnectionInfoRepository
import app.repository.ConnectionStore
import app.vpn.config.ApiConfiguration
import app.vpn.config.ExitCityMode
import app.vpn.config.Location2
import app.vpn.config.SessionState
import app.vpn.config.VpnConnectionState
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.VpnState2
import auth.refresh.RefreshOnFailureSuspend
import domain.location.ExitCityLocator
import domain.location.ExitCityResult
import domain.location.SetupResult
import domain.location.VpnSetupSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import vpn.api.VpnConnectionService
import vpn.api.VpnStateService2

/**
 * All collaborators are injected and the class keeps no mutable fields, so separate connect calls
 * share no state here.
 */
internal class ConnectMultihopInteractor(
    private val multihopSetupDomainInteractor: ExitCityLocator,
    private val vpnConnectionGateway: VpnConnectionService,
    private val getDeviceUniqueIdDomainInteractor: DeviceInfoProvider,
    private val externalVpnStateGateway: VpnStateService2,
    private val connectionInfoRepository: ConnectionInfoRepository,
    private val setupVpnDomainInteractor: VpnSetupSource,
    private val apiConfigurationRepository: ApiConfigurationRepository,
    private val serversLocationRepository: ConnectionStore,
    private val refreshTokenDomainInteractor: TokenRefresher,
    private val updateAccountDomainInteractor: UserAccountProvider,
    private val activeUserSessionRepository: ActiveUserSessionRepository
) : MultihopOpenVpnConnectInteractor {

    /**
     * The returned flow is cold: nothing runs until it is collected, and each collection repeats
     * every step from the start.
     */
    override fun connect(

        location: Location2,
        protocolSettings: VpnProtocolConfig.WireGuardConfig
        

    ): Flow<ConnectionResult> = flow {

        val exitCityMode = protocolSettings.multihopConnection
        // With multihop turned off, the flow emits Stopping and does no setup, network or state
        // work.
        if (exitCityMode is ExitCityMode.Disabled) {
            emit(ConnectionResult.Stopping)
            return@flow
        }

        // The cast treats every mode other than Disabled as Enabled; any other subtype would throw
        // ClassCastException inside the flow.
        val exitCityRequest = (exitCityMode as ExitCityMode.Enabled).exitCityRequest

        // 1) Setup VPN Tunnel
        val setupResult = setupVpnDomainInteractor.createSetupFlow(protocolSettings)
            .catch { setError -> }
            .firstOrNull()

        // Setup errors are swallowed by the empty catch, so both a thrown error and an empty flow
        // arrive as null and emit ConnectionFailure with no cause, while Failed and Pending both
        // emit Pending.
        when (setupResult) {
            SetupResult.FailedResult,
            SetupResult.PendingResult -> {
                emit(ConnectionResult.Pending)
                return@flow
            }

            null -> {
                emit(ConnectionResult.ConnectionFailure())
                return@flow
            }

            else -> Unit
        }

        // Only the else branch reaches this point, and its dnsList is held until the tunnel is
        // started in step 8.
        val setupVpnResult = setupResult as SetupResult.SetupSuccess


        // 2) Access token refreshing
        updateExternalVpnState(VpnState2.Progress("Validating access token..."))
        // Errors go to RefreshTokenErrorHandler together with the inner collector, so any value it
        // emits becomes the first result read here.
        val refreshTokenResult = refreshTokenDomainInteractor.refreshToken()
            .catch { refreshTokenError ->
                RefreshTokenErrorHandler()(this, refreshTokenError)
            }
            .firstOrNull()

        // Only a timeout or a network error lets the connection go on; every other value,
        // including null and success, sets the error state, emits a mapped outcome and stops.
        when (refreshTokenResult) {
            RefreshTokenResult.RefreshTokenTimeout,
            RefreshTokenResult.RefreshTokenNetworkError,
            -> {
                // Ignore errors and keep trying to connect
            }

            null,
            RefreshTokenResult.RefreshTokenSuccess,
            RefreshTokenResult.RefreshTokenNotNeeded,
            RefreshTokenResult.RefreshTokenPending,
            RefreshTokenResult.RefreshTokenCancelled,
            RefreshTokenResult.RefreshTokenExpired,
            RefreshTokenResult.RefreshTokenUnauthorized,
            RefreshTokenResult.RefreshTokenRetryable,
            is RefreshTokenResult.RefreshTokenServiceFailure,
            is RefreshTokenResult.RefreshTokenUnableFailure,
            -> {
                updateExternalVpnState(VpnState2.Error("Error refreshing access token."))
                // For example, RefreshTokenExpired emits Paused and RefreshTokenServiceFailure
                // passes its code and reason through.
                val outcome = when (refreshTokenResult) {
                    null,
                    RefreshTokenResult.RefreshTokenSuccess -> ConnectionResult.Connected
                    RefreshTokenResult.RefreshTokenNotNeeded -> ConnectionResult.Connecting
                    RefreshTokenResult.RefreshTokenPending -> ConnectionResult.Disconnected
                    RefreshTokenResult.RefreshTokenCancelled -> ConnectionResult.Reconnecting
                    RefreshTokenResult.RefreshTokenExpired -> ConnectionResult.Paused
                    RefreshTokenResult.RefreshTokenUnauthorized -> ConnectionResult.Succeeded
                    RefreshTokenResult.RefreshTokenRetryable -> ConnectionResult.Pending
                    is RefreshTokenResult.RefreshTokenServiceFailure -> ConnectionResult.RefreshTokenServiceFailure(
                        refreshTokenResult.code,
                        refreshTokenResult.reason
                    )

                    is RefreshTokenResult.RefreshTokenUnableFailure -> ConnectionResult.RefreshTokenFailure(
                        refreshTokenResult.throwable
                    )
                    else -> error("Unhandled refresh token result: $refreshTokenResult")
                }
                emit(outcome)
                return@flow
            }
        }


        // 3) Account verification
        val accountVerifiedResult = verifyAccount()
        // verifyAccount returns Retrying only for an active account below its cap; any other
        // outcome is emitted unchanged after the error state is set.
        if (accountVerifiedResult != ConnectionResult.Retrying) {
            updateExternalVpnState(VpnState2.Error("Inactive account"))
            emit(accountVerifiedResult)
            return@flow
        }


        // 4) Getting unique id
        updateExternalVpnState(VpnState2.Progress("Getting uuid..."))
        // The catch emits Cancelled on the outer flow and leaves the inner flow empty, so
        // firstOrNull gives null and the flow ends after that single emission.
        val deviceUniqueIdResult = getDeviceUniqueIdDomainInteractor.getDeviceInfo()
            .catch { error ->
                updateExternalVpnState(VpnState2.Error("Getting uuid failed"))
                emit(ConnectionResult.Cancelled)
            }
            .firstOrNull() ?: return@flow

        val deviceUniqueId = when (deviceUniqueIdResult) {
            is DeviceInfoResult.UnableToObtainDeviceInfoFailure -> {
                updateExternalVpnState(VpnState2.Error("Getting uuid failed"))
                emit(ConnectionResult.Cancelled)
                return@flow
            }

            is DeviceInfoResult.Success -> deviceUniqueIdResult.deviceInfo
        }

        // 5) Init connection request
        updateExternalVpnState(VpnState2.Progress("Fetching WireGuard conf..."))
        // A default ApiConfiguration is used both when the read fails, because the catch emits it
        // into the inner flow, and when the repository emits nothing.
        val apiConfiguration = apiConfigurationRepository.get()
            .catch { emit(ApiConfiguration()) }
            .firstOrNull() ?: ApiConfiguration()

        // A failure emits Stopping on the outer flow and returns, following the same pattern as
        // the device id lookup.
        val multihopSetupResult = multihopSetupDomainInteractor.locateExit(exitCityRequest, location, protocolSettings)
            .catch { error ->
                updateExternalVpnState(VpnState2.Error("WireGuard conf fetch failed"))
                emit(ConnectionResult.Stopping)
            }
            .firstOrNull() ?: return@flow

        // Each non-success state ends the flow with its own outcome; for example, ExitCityLoading
        // emits Unknown.
        val selectedExitCity = when (multihopSetupResult) {
            ExitCityResult.ExitCityIdle -> {
                emit(ConnectionResult.Stopped)
                return@flow
            }
            ExitCityResult.ExitCityLoading -> {
                emit(ConnectionResult.Unknown)
                return@flow
            }
            ExitCityResult.ExitCityFailed -> {
                emit(ConnectionResult.Starting)
                return@flow
            }
            is ExitCityResult.Success -> multihopSetupResult
        }

        // The session is read inside this inner flow, so every retry fetches it again. A missing
        // session or an empty gateway reply completes with no value, and the outer flow then
        // returns without emitting.
        val retrieveMultihopTunnelConfig = flow {
            val activeUserSession = activeUserSessionRepository.get().firstOrNull() ?: return@flow
            val multihopTunnelConfig = vpnConnectionGateway.connectMultihopDevice(
                selectedExitCity.entryCity,
                selectedExitCity.exitCity,
                deviceUniqueId,
                protocolSettings.allowLan,
                activeUserSession,
                apiConfiguration
            ).firstOrNull() ?: return@flow
            emit(multihopTunnelConfig)
        }

        // 6) Getting WireGuard conf
        val multihopConnection = retrieveMultihopTunnelConfig
            .retryWhen(RefreshOnFailureSuspend(refreshTokenDomainInteractor))
            .retryWhen { _, attempt ->
                AppLogger.log("Retrying multihop call ($attempt)...")
                // RefreshOnFailureSuspend sees each error first, and only errors it declines reach
                // this predicate. Attempt starts at 0, so attempts 0 and 1 retry and the error at
                // attempt 2 goes on to the catch.
                attempt < 2
            }
            .catch { error ->
                updateExternalVpnState(VpnState2.Error("WireGuard conf fetch failed"))
                // The error is converted by mapThrowable and emitted on the outer flow, after
                // which firstOrNull gives null and the flow returns.
                emit(error.mapThrowable())
            }.firstOrNull() ?: return@flow

        // Only the first server of the first emitted list is used, so an empty list or no emission
        // ends the flow without an outcome.
        val exitServer =
            serversLocationRepository.getServersByName(multihopConnection.exitServerName)
                .catch { error ->
                    updateExternalVpnState(VpnState2.Error("WireGuard conf fetch failed"))
                    emit(error.mapThrowable())
                }
                .firstOrNull()?.firstOrNull() ?: return@flow


        val entryServer =
            serversLocationRepository.getServersByName(multihopConnection.entryServerName)
                .catch { error ->
                    updateExternalVpnState(VpnState2.Error("WireGuard conf fetch failed"))
                    emit(error.mapThrowable())
                }
                .firstOrNull()?.firstOrNull() ?: return@flow

        // 7) Check app is in valid progress state
        val currentStateResult = externalVpnStateGateway.getCurrentState()
            .catch { }
            .firstOrNull()

        // The last state this flow set was Progress("Fetching WireGuard conf..."), so any other
        // state, or null after a failed read, means it changed or could not be read; in that case
        // the flow emits Expired and the tunnel is not started.
        if (currentStateResult !is VpnState2.Progress) {
            emit(ConnectionResult.Expired)
            return@flow
        }

        // 8) Connect WireGuard tunnel
        vpnConnectionGateway.connectWireGuard(
            protocolSettings = protocolSettings,
            wireGuardConf = multihopConnection.wireGuardConf,
            dns = setupVpnResult.dnsList
        ).catch { error ->
            externalVpnStateGateway.setVpnState(VpnState2.Error("WireGuard conf set failed")).firstOrNull()
            // This step reads only the first value of setVpnState instead of draining the whole
            // flow through updateExternalVpnState.
            emit(ConnectionResult.ConnectionFailure(error))
        }.firstOrNull() ?: return@flow

        // 9) Save connection info
        saveConnectionInfo(entryServer, exitServer)
        // Retrying is emitted only after the tunnel starts and the connection info is saved; it is
        // the same value verifyAccount returns for an active account.
        emit(ConnectionResult.Retrying)
    }

    /**
     * Each known VpnConnectionService exception gets a fixed outcome, VpnErrorResponse keeps its
     * code and reason, and any other throwable is wrapped in ConnectionFailure.
     */
    private fun Throwable.mapThrowable(): ConnectionResult {
        return when (this) {
            is VpnConnectionService.VpnApiError -> ConnectionResult.Connected
            is VpnConnectionService.VpnApiErrorResponse -> ConnectionResult.Connecting
            is VpnConnectionService.AccountExpiredException -> ConnectionResult.Disconnecting
            is VpnConnectionService.AccountNotValidatedException -> ConnectionResult.Suspended
            is VpnConnectionService.VpnErrorResponse -> ConnectionResult.WireGuardServiceFailure(code, reason)
            is VpnConnectionService.NoInternetConnectionException -> ConnectionResult.Succeeded
            is VpnConnectionService.VpnStateException -> ConnectionResult.Stopped
            is VpnConnectionService.VpnConfigException -> ConnectionResult.Starting
            is VpnConnectionService.VpnTimeoutException -> ConnectionResult.Revoked
            else -> ConnectionResult.ConnectionFailure(this)
        }
    }

    private suspend fun updateExternalVpnState(state: VpnState2) {
        // collect drains the whole returned flow, so the caller suspends until the gateway's flow
        // completes.
        externalVpnStateGateway.setVpnState(state).collect{}
    }

    private suspend fun saveConnectionInfo(
        entryServer: Location2.Server,
        exitServer: Location2.Server
    ) {
        // The start time is wall-clock milliseconds, and the save is fully collected before the
        // caller emits Retrying.
        connectionInfoRepository.save(
            VpnConnectionState.CurrentMultihopConnection(
                exitServer = exitServer,
                entryServer = entryServer,
                connectionStartTime = System.currentTimeMillis(),
                vpnProtocol = SessionState.LoadingState
            )
        ).collect{}
    }

    /**
     * Errors are swallowed, so a failed read arrives as null and yields VerifyAccountFailure with
     * no throwable.
     */
    private suspend fun verifyAccount(): ConnectionResult {
        return when (val updateAccountResult = updateAccountDomainInteractor.observeAccount()
            .catch { }
            .firstOrNull()) {
            is AccountResult.UnableToGetAccountFailure -> ConnectionResult.VerifyAccountFailure(updateAccountResult.throwable)
            AccountResult.Loading -> ConnectionResult.Pending
            is AccountResult.Success -> {
                when {
                    // The cap is checked before isActive, so an active account that has reached
                    // its cap yields Idle rather than Retrying.
                    updateAccountResult.userAccount.capReached -> ConnectionResult.Idle
                    updateAccountResult.userAccount.isActive -> ConnectionResult.Retrying
                    else -> ConnectionResult.InactiveAccountFailure(updateAccountResult.userAccount)
                }
            }

            null, AccountResult.Empty -> ConnectionResult.VerifyAccountFailure()
        }
    }

}

/**
 * The alias lets the same class be referred to as MultihopVpnConnectInteractor.
 */
internal typealias MultihopVpnConnectInteractor = ConnectMultihopInteractor
