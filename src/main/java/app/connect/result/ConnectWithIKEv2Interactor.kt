/*
 * Turns an IKEv2 connect request into a flow of ConnectionResult values. connect waits for the
 * setup source to succeed and picks a server for the location. createConnection then takes one of
 * two paths. It either connects at once with the setup's credentials, or first refreshes the
 * access token, fetches credentials for that server, checks that the external VPN state is still a
 * Progress value, and then connects. Progress and error states go to the external state service as
 * it runs. A connection that succeeds is saved to the connection info repository before Paused is
 * emitted, and failures come out as ConnectionResult values.
 */
package app.connect.result

import app.account.AccountResult
import app.account.BestServerProvider
import app.account.BestServerResult
import app.account.RefreshTokenResult
import app.account.TokenRefresher
import app.account.UserAccountProvider
import app.repository.ActiveUserSessionRepository
import app.repository.ConnectionInfoRepository
import app.vpn.config.AuthState
import app.vpn.config.Location2
import app.vpn.config.SessionState
import app.vpn.config.UserCredentials
import app.vpn.config.VpnConnectionState
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.VpnState2
import auth.refresh.RefreshOnFailureSuspend
import domain.location.SetupResult
import domain.location.VpnSetupSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.retryWhen
import vpn.api.VpnConnectionService
import vpn.api.VpnStateService2

/**
 * Holds no mutable state of its own; each connect call builds an independent flow from the
 * injected services.
 */
class ConnectWithIKEv2Interactor(
    private val vpnConnectionGateway: VpnConnectionService,
    private val setupVpnDomainInteractor: VpnSetupSource,
    private val connectionInfoRepository: ConnectionInfoRepository,
    private val externalVpnStateGateway: VpnStateService2,
    private val obtainBestServerDomainInteractor: BestServerProvider,
    private val refreshTokenDomainInteractor: TokenRefresher,
    private val updateAccountDomainInteractor: UserAccountProvider,
    private val activeUserSessionRepository: ActiveUserSessionRepository,
) : AccountState {

    /**
     * Pending and failed setup both show as Started, so a failed setup yields no error result
     * here.
     */
    override fun connect(
        location: Location2,
        protocolSettings: VpnProtocolConfig.Ikev2Config
    ): Flow<ConnectionResult> {
        // flatMapLatest cancels the connection attempt for an earlier setup emission as soon as a
        // newer one arrives, so only the latest setup is pursued.
        return setupVpnDomainInteractor.createSetupFlow(protocolSettings).flatMapLatest { setupRequest ->
                when (setupRequest) {
                    SetupResult.PendingResult, SetupResult.FailedResult -> flowOf(ConnectionResult.Started)
                    is SetupResult.SetupSuccess -> {
                        // When no Success result is found for the location, Disconnecting is
                        // emitted and the gateway is never called.
                        val bestServer = findBestServer(location) ?: return@flatMapLatest flowOf(ConnectionResult.Disconnecting)
                        createConnection(
                            bestServer = bestServer,
                            userSession = setupRequest.userSession,
                            vpnCredentials = setupRequest.vpnCredentials,
                            protocolSettings = protocolSettings,
                            dnsList = setupRequest.dnsList
                        )
                    }
                }
            }.catch {
                // Catches anything thrown upstream, including from the inner createConnection
                // flows, and ends the flow with a single ConnectionFailure.
                emit(ConnectionResult.ConnectionFailure(it))
            }
    }

    /**
     * Emits at most one result per run: a failure, Stopped, or Paused on success. It emits nothing
     * when no active session exists, or when credential fetching or connecting completes without a
     * value.
     */
    private suspend fun createConnection(
        bestServer: Location2.Server,
        userSession: AuthState.ActiveSession,
        vpnCredentials: UserCredentials,
        protocolSettings: VpnProtocolConfig.Ikev2Config,
        dnsList: List<String>
    ): Flow<ConnectionResult> = flow {
        // tokeAuthMode selects the token path; otherwise the credentials from setup are used
        // directly without refresh or progress states.
        if (userSession.tokeAuthMode) {
            updateConnectionState(VpnState2.Progress("Validating access token..."))
            // Errors in the refresh are swallowed, so a throwing refresh becomes null and is
            // reported as Unknown.
            val refreshTokenResult = refreshTokenDomainInteractor.refreshToken()
                .catch { }
                .firstOrNull()
            // A null result means the refresh is reported as failed; results not listed here let the connection go on
            val refreshFailure = when (refreshTokenResult) {
                null -> ConnectionResult.Unknown
                RefreshTokenResult.RefreshTokenSuccess,
                RefreshTokenResult.RefreshTokenNotNeeded -> null
                RefreshTokenResult.RefreshTokenUnauthorized -> ConnectionResult.Unknown
                RefreshTokenResult.RefreshTokenExpired -> ConnectionResult.Timeout
                RefreshTokenResult.RefreshTokenPending -> ConnectionResult.Reconnecting
                RefreshTokenResult.RefreshTokenCancelled -> ConnectionResult.Idle
                RefreshTokenResult.RefreshTokenRetryable -> ConnectionResult.Started
                is RefreshTokenResult.RefreshTokenServiceFailure -> ConnectionResult.RefreshTokenServiceFailure(
                    code = refreshTokenResult.code,
                    reason = refreshTokenResult.reason
                )
                is RefreshTokenResult.RefreshTokenUnableFailure -> ConnectionResult.RefreshTokenFailure(refreshTokenResult.throwable)
                else -> null
            }
            // The error state is set before the failure is emitted, so observers of the external
            // state see it first.
            if (refreshFailure != null) {
                updateConnectionState(VpnState2.Error("Error refreshing access token."))
                emit(refreshFailure)
                return@flow
            }
            updateConnectionState(VpnState2.Progress("Fetching IKEv2 configuration..."))
            // This inner flow ends empty when there is no active session or the fetch yields
            // nothing. The outer flow then returns without emitting anything.
            val credentials = flow {
                val session = activeUserSessionRepository.get().firstOrNull() ?: return@flow
                val fetchedCredentials = vpnConnectionGateway.fetchCredentials(serverName = bestServer.name, userSession = session)
                    .firstOrNull() ?: return@flow
                emit(fetchedCredentials)
            }
                .retryWhen(RefreshOnFailureSuspend(refreshTokenDomainInteractor))
                .catch { error ->
                    updateConnectionState(VpnState2.Error("Error getting IKEv2 configuration."))
                    // Branches are tested top to bottom, so an error matching several types takes
                    // the first. For VpnConnectionException the result comes from verifyAccount,
                    // which may itself return Connected.
                    val failure = when (error) {
                        is VpnConnectionService.AccountExpiredException -> ConnectionResult.Disconnected
                        is VpnConnectionService.AccountNotValidatedException -> ConnectionResult.Authenticating
                        is VpnConnectionService.NoInternetConnectionException -> ConnectionResult.Unknown
                        is VpnConnectionService.VpnTimeoutException -> ConnectionResult.Timeout
                        is VpnConnectionService.VpnErrorResponse -> ConnectionResult.Ikev2ServiceFailure(error.code, error.reason)
                        is VpnConnectionService.VpnApiErrorResponse -> ConnectionResult.Idle
                        is VpnConnectionService.VpnConnectionException -> verifyAccount()
                        else -> ConnectionResult.ConnectionFailure(error)
                    }
                    // Failures go to the connection flow's collector
                    this@flow.emit(failure)
                }
                .firstOrNull() ?: return@flow
            // Errors and an empty state both become null, which is not Progress, so they lead to
            // Stopped. The attempt continues only if the state is still a Progress value such as
            // the one set above.
            val currentState = externalVpnStateGateway.getCurrentState().catch { }.firstOrNull()
            if (currentState !is VpnState2.Progress) {
                emit(ConnectionResult.Stopped)
                return@flow
            }
            // The token path connects with the freshly fetched credentials, not the vpnCredentials
            // from setup.
            vpnConnectionGateway.connectIkev2(
                vpnCredentials = credentials,
                server = bestServer,
                protocolSettings = protocolSettings,
                dns = dnsList
            ).catch { this@flow.emit(ConnectionResult.ConnectionFailure(it)) }
                .firstOrNull() ?: return@flow
            // The connection is recorded only after connectIkev2 produced a value.
            recordConnection(bestServer)
        } else {
            // If connectIkev2 fails, the failure is emitted. If it completes empty, the flow
            // returns silently; either way the connection is not recorded.
            vpnConnectionGateway.connectIkev2(
                vpnCredentials = vpnCredentials,
                server = bestServer,
                protocolSettings = protocolSettings,
                dns = dnsList
            ).catch { this@flow.emit(ConnectionResult.ConnectionFailure(it)) }
                .firstOrNull() ?: return@flow
            recordConnection(bestServer)
        }
        // Reached only after recordConnection, on either path.
        emit(ConnectionResult.Paused)
    }

    private suspend fun findBestServer(location: Location2): Location2.Server? {
        // SessionState.EmptyState is passed as the session argument. A non-Success result or an
        // empty flow gives null.
        val bestServerResult = obtainBestServerDomainInteractor.findBestServer(location, SessionState.EmptyState)
            .firstOrNull()
        return (bestServerResult as? BestServerResult.Success)?.server
    }

    private suspend fun updateConnectionState(state: VpnState2) {
        // collect() suspends until the returned flow completes, so each state update is done
        // before the next step runs.
        externalVpnStateGateway.setVpnState(state).collect()
    }

    private suspend fun recordConnection(server: Location2.Server) {
        // Start time is wall-clock milliseconds taken when the connection is recorded, after
        // connectIkev2 has produced a value.
        val currentConnection = VpnConnectionState.CurrentConnection(
            server = server,
            connectionStartTime = System.currentTimeMillis(),
            vpnProtocol = SessionState.EmptyState
        )
        connectionInfoRepository.save(currentConnection).collect()
    }

    private suspend fun verifyAccount(): ConnectionResult {
        // Errors are swallowed, so a failing or empty account flow falls to the else branch and
        // gives VerifyAccountFailure with no throwable.
        val updateAccountResult = updateAccountDomainInteractor.observeAccount()
            .catch { }
            .firstOrNull()
        return when (updateAccountResult) {
            AccountResult.Loading -> ConnectionResult.Started
            is AccountResult.Success -> when {
                // isActive is checked before capReached, so an active account whose cap is reached
                // still maps to Connected.
                updateAccountResult.userAccount.isActive -> ConnectionResult.Connected
                updateAccountResult.userAccount.capReached -> ConnectionResult.VerifyAccountFailure()
                else -> ConnectionResult.InactiveAccountFailure(updateAccountResult.userAccount)
            }
            is AccountResult.UnableToGetAccountFailure -> ConnectionResult.VerifyAccountFailure(updateAccountResult.throwable)
            else -> ConnectionResult.VerifyAccountFailure()
        }
    }
}

/**
 * Lets code refer to the class with either capitalisation of IKEv2.
 */
typealias ConnectWithIkev2Interactor = ConnectWithIKEv2Interactor
