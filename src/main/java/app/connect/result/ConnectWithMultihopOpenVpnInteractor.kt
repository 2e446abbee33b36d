/*
 * Builds a flow that takes a multihop OpenVPN connection through ordered stages: multihop mode
 * check, VPN setup, access-token refresh, account check, API configuration, entry and exit city
 * lookup, a retried fetch of the multihop server pair, lookup of both servers by name, and finally
 * a connection through the entry server. Each stage either hands a value to the next stage or
 * emits an OpenVpnConnectionResult and ends the flow. Progress and failure text goes to the
 * external VPN state gateway along the way. On success the server pair is saved to the connection
 * info repository before Pending is emitted.
 */
package app.connect.result

import app.account.AccountResult
import app.account.RefreshTokenResult
import app.account.TokenRefresher
import app.account.UserAccountProvider
import kotlinx.coroutines.flow.catch as receiveCatching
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
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import logging.AppLogger
import vpn.api.VpnConnectionService
import vpn.api.VpnStateService2

/**
 * Interactor to return [OpenVpnConnectionResult]s while connecting to the multihop location.
 */
class ConnectWithMultihopOpenVpnInteractor(
    private val multihopSetupDomainInteractor: ExitCityLocator,
    private val apiConfigurationRepository: ApiConfigurationRepository,
    private val serversLocationRepository: ConnectionStore,
    private val externalVpnStateGateway: VpnStateService2,
    private val vpnConnectionGateway: VpnConnectionService,
    private val setupVpnDomainInteractor: VpnSetupSource,
    private val connectionInfoRepository: ConnectionInfoRepository,
    private val refreshTokenDomainInteractor: TokenRefresher,
    private val updateAccountDomainInteractor: UserAccountProvider,
    private val activeUserSessionRepository: ActiveUserSessionRepository,
) : IKEv2ConnectInteractor {

    /**
     * Connect to Multihop Location.
     * @param [location] location
     */
    override fun connect(
        location: Location2,
        protocolSettings: VpnProtocolConfig.OpenVpnConfig,
    ): Flow<OpenVpnConnectionResult> = flow {
        // A disabled multihop mode ends the flow at once with Paused, so none of the later stages
        // run; the Enabled branch supplies the exit city request used at the locateExit call.
        val exitCityRequest =
            when (protocolSettings.multihopConnection) {
                ExitCityMode.Disabled -> {
                    emit(OpenVpnConnectionResult.Paused)
                    return@flow
                }
                is ExitCityMode.Enabled ->
                    (protocolSettings.multihopConnection as ExitCityMode.Enabled).exitCityRequest
            }

        // Scramble is only logged here; whatever its value, the connect call below uses a config
        // copy with scramble forced off.
        if (protocolSettings.isScrambleOn) {
            val logMessage = "Scramble is not supported with Multihop"
            AppLogger.info(logMessage)
        }

        // Logged on every call, because the configured port is always replaced by the port from
        // the multihop server response.
        AppLogger.info("Manual port selection is not supported with Multihop")

        // The catch block is empty, so an upstream error is swallowed and firstOrNull yields null,
        // which ends in a ConnectionFailure with no cause. Only the first setup emission is
        // examined, and both Failed and Pending map to Waiting.
        val setupResult =
            when (
                val triedConfig =
                    setupVpnDomainInteractor.createSetupFlow(protocolSettings)
                        .receiveCatching { }
                        .firstOrNull()
            ) {
                SetupResult.FailedResult, SetupResult.PendingResult -> {
                    emit(OpenVpnConnectionResult.Waiting)
                    return@flow
                }
                null -> {
                    emit(OpenVpnConnectionResult.ConnectionFailure())
                    return@flow
                }
                is SetupResult.SetupSuccess -> triedConfig
            }

        // emitStatus suspends until the gateway's update flow has been collected, so the status is
        // pushed before the token refresh starts.
        emitStatus(VpnState2.Progress("Validating access token..."))

        // Only Success and Timeout let the connection continue. Each other known outcome pushes
        // the same failure text and emits its own result. A null, from a swallowed error or an
        // empty flow, emits Connecting. Any subtype not listed falls to the else branch and also
        // continues.
        when (
            val token =
                refreshTokenDomainInteractor.refreshToken()
                    .receiveCatching { }
                    .firstOrNull()
        ) {
            null -> {
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(OpenVpnConnectionResult.Connecting)
                return@flow
            }
            RefreshTokenResult.RefreshTokenSuccess, RefreshTokenResult.RefreshTokenTimeout -> {} // do nothing, continue flow
            RefreshTokenResult.RefreshTokenNotNeeded -> {
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(OpenVpnConnectionResult.Cancelled)
                return@flow
            }
            RefreshTokenResult.RefreshTokenPending -> {
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(OpenVpnConnectionResult.Reconnecting)
                return@flow
            }
            RefreshTokenResult.RefreshTokenCancelled -> {
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(OpenVpnConnectionResult.Idle)
                return@flow
            }
            RefreshTokenResult.RefreshTokenExpired -> {
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(OpenVpnConnectionResult.Timeout)
                return@flow
            }
            RefreshTokenResult.RefreshTokenUnauthorized -> {
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(OpenVpnConnectionResult.Started)
                return@flow
            }
            RefreshTokenResult.RefreshTokenRetryable -> {
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(OpenVpnConnectionResult.Waiting)
                return@flow
            }
            is RefreshTokenResult.RefreshTokenServiceFailure -> {
                // The service failure's code and reason are copied into the emitted result so the
                // collector can see them.
                val failure = OpenVpnConnectionResult.RefreshTokenServiceFailure(token.code, token.reason)
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(failure)
                return@flow
            }
            is RefreshTokenResult.RefreshTokenUnableFailure -> {
                val failure = OpenVpnConnectionResult.RefreshTokenFailure(token.throwable)
                emitStatus(VpnState2.Failure("Error refreshing access token."))
                emit(failure)
                return@flow
            }
            else -> {
                Unit
            }
        }

        // verifyAccount uses Pending to mean the account may connect; any other result is pushed
        // as an inactive-account failure and emitted unchanged.
        when (val accountStatus = verifyAccount()) {
            OpenVpnConnectionResult.Pending -> {} // account verified
            else -> {
                emitStatus(VpnState2.Failure("Inactive account"))
                emit(accountStatus)
                return@flow
            }
        }

        emitStatus(VpnState2.Progress("Fetching OpenVpn config..."))

        // This stage never ends the flow: an error makes the catch emit a default
        // ApiConfiguration, and an empty flow falls back to the same default through the elvis
        // operator.
        val apiConfiguration =
            apiConfigurationRepository.get()
                .receiveCatching { emit(ApiConfiguration()) }
                .firstOrNull() ?: ApiConfiguration()

        // Inside the catch, a bare emit would target the inner flow, so this@flow is used to send
        // Paused to the caller. firstOrNull then returns null and the outer flow returns.
        val entryCityCountry =
            multihopSetupDomainInteractor.locateExit(
                exitCityRequest,
                location,
                protocolSettings,
            )
                .receiveCatching {
                    emitStatus(VpnState2.Failure("OpenVpn conf fetch failed"))
                    this@flow.emit(OpenVpnConnectionResult.Paused)
                }
                .firstOrNull() ?: return@flow

        // Only Success carries the entry and exit cities; Failed, Idle and Loading each map to a
        // distinct result and stop here.
        val multihopCredentials =
            when (entryCityCountry) {
                ExitCityResult.ExitCityFailed -> {
                    emit(OpenVpnConnectionResult.Unknown)
                    return@flow
                }
                ExitCityResult.ExitCityIdle -> {
                    emit(OpenVpnConnectionResult.Disconnecting)
                    return@flow
                }
                ExitCityResult.ExitCityLoading -> {
                    emit(OpenVpnConnectionResult.Stopped)
                    return@flow
                }
                is ExitCityResult.Success -> entryCityCountry
            }

        // Fetch the multihop settings for the active session, retrying on failure
        val response =
            flow {
                // A missing session or an empty server response completes this inner flow without
                // emitting. The outer flow then returns without emitting any result.
                val session =
                    activeUserSessionRepository.get()
                        .firstOrNull() ?: return@flow
                val connectedLocation =
                    vpnConnectionGateway
                        .fetchMultihopServer(
                            multihopCredentials.entryCity,
                            multihopCredentials.exitCity,
                            session,
                            protocolSettings.internetProtocol,
                            apiConfiguration,
                        )
                        .firstOrNull() ?: return@flow
                emit(connectedLocation)
            }
                .retryWhen(RefreshOnFailureSuspend(refreshTokenDomainInteractor))
                .retryWhen { _, attempt ->
                    AppLogger.info("Retrying multihop call ($attempt)...")
                    // attempt starts at zero, so attempts 0 and 1 return true. An error that gets
                    // past the earlier retryWhen is retried at most twice, which gives three tries
                    // in all.
                    attempt < 2L
                }
                .receiveCatching {
                    emitStatus(VpnState2.Failure("OpenVpn conf fetch failed"))
                    // The error that remains after both retry operators is translated by
                    // mapFailure and sent to the outer collector.
                    this@flow.emit(it.mapFailure())
                }
                .firstOrNull() ?: return@flow

        // Resolve the exit and entry servers by their names
        val exitServer =
            serversLocationRepository.getServersByName(response.exitServerName)
                .receiveCatching {
                    // getServersByName yields a list. Only the first element of the first emission
                    // is used, so an empty list or empty flow ends the flow silently.
                    emitStatus(VpnState2.Failure("OpenVpn conf fetch failed"))
                    this@flow.emit(it.mapFailure())
                }.firstOrNull()?.firstOrNull() ?: return@flow

        val entryServer =
            serversLocationRepository.getServersByName(response.entryServerName)
                .receiveCatching {
                    emitStatus(VpnState2.Failure("OpenVpn conf fetch failed"))
                    this@flow.emit(it.mapFailure())
                }.firstOrNull()?.firstOrNull() ?: return@flow

        // setupResult is a SetupSuccess here because every other setup outcome returned earlier.
        val vpnCredentials = setupResult.vpnCredentials
        // The port comes from the multihop server response. Scramble is disabled whatever the user
        // setting was.
        val updatedProtocolConfig = protocolSettings.copy(port = response.port, isScrambleOn = false)

        vpnConnectionGateway.connectWithCredentials(
            vpnCredentials,
            entryServer,
            updatedProtocolConfig,
            setupResult.dnsList,
        )
            .receiveCatching {
                // A connect error is emitted with its cause. firstOrNull then gives null and the
                // flow returns, so the server pair is not saved.
                this@flow.emit(OpenVpnConnectionResult.ConnectionFailure(it))
            }
            .firstOrNull() ?: return@flow

        // Store the connected multihop servers
        publishMultihopServers(entryServer, exitServer)
        // Emitted only after the connection call produced a value and the server pair was stored.
        emit(OpenVpnConnectionResult.Pending)
    }

    /**
     * Turns the known VpnConnectionService error types into specific results. Checks run top to
     * bottom and the first matching type wins. Anything unrecognised becomes ConnectionFailure
     * carrying the throwable.
     */
    private fun Throwable.mapFailure() =
        when (this) {
            is VpnConnectionService.VpnApiError -> OpenVpnConnectionResult.Connecting
            is VpnConnectionService.VpnApiErrorResponse -> OpenVpnConnectionResult.Cancelled
            is VpnConnectionService.AccountExpiredException -> OpenVpnConnectionResult.Disconnected
            is VpnConnectionService.AccountNotValidatedException -> OpenVpnConnectionResult.Authenticating
            is VpnConnectionService.VpnErrorResponse -> {
                // code and reason come from the smart-cast VpnErrorResponse receiver.
                OpenVpnConnectionResult.OpenVpnServiceFailure(code, reason)
            }
            is VpnConnectionService.NoInternetConnectionException -> OpenVpnConnectionResult.Started
            is VpnConnectionService.VpnStateException -> OpenVpnConnectionResult.Disconnecting
            is VpnConnectionService.VpnConfigException -> OpenVpnConnectionResult.Unknown
            else -> OpenVpnConnectionResult.ConnectionFailure(this)
        }

    /**
     * Pushes the given state to the external VPN state gateway.
     */
    private suspend fun emitStatus(state: VpnState2) {
        // Collecting the returned flow is what runs the state update; the caller suspends until it
        // completes.
        externalVpnStateGateway.setVpnState(state).collect()
    }

    private suspend fun publishMultihopServers(
        entryServer: Location2.Server,
        exitServer: Location2.Server,
    ) {
        // Records exit server before entry server, the current wall-clock time in milliseconds,
        // and LoadingState as the session state; collect waits for the save to finish.
        connectionInfoRepository.save(
            VpnConnectionState.CurrentMultihopConnection(
                exitServer,
                entryServer,
                System.currentTimeMillis(),
                SessionState.LoadingState,
            ),
        ).collect()
    }

    /**
     * Reads only the first account emission and swallows errors, so an error or an empty flow
     * falls to the else branch and yields VerifyAccountFailure with no cause.
     */
    private suspend fun verifyAccount(): OpenVpnConnectionResult {
        val response =
            updateAccountDomainInteractor.observeAccount()
                .receiveCatching { /* do nothing */ }
                .firstOrNull()

        return when (response) {
            is AccountResult.UnableToGetAccountFailure -> OpenVpnConnectionResult.VerifyAccountFailure(response.throwable)
            // Loading maps to Waiting, which the caller treats as a failure, so the connection
            // stops.
            AccountResult.Loading -> OpenVpnConnectionResult.Waiting
            is AccountResult.Success -> {
                when {
                    // capReached is checked before isActive, so an active account that has reached
                    // its cap gives Connected and does not pass verification.
                    response.userAccount.capReached -> OpenVpnConnectionResult.Connected
                    response.userAccount.isActive -> OpenVpnConnectionResult.Pending
                    else -> OpenVpnConnectionResult.InactiveAccountFailure(response.userAccount)
                }
            }
            else -> OpenVpnConnectionResult.VerifyAccountFailure()
        }
    }
}

typealias MultihopIkev2ConnectInteractor = ConnectWithMultihopOpenVpnInteractor
