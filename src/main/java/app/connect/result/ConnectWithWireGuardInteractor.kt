/*
 * Connects to a WireGuard server for a chosen location and reports the outcome as a cold flow of
 * ServiceModule values. execute waits on the setup flow, and for each successful setup it picks a
 * best server and runs createConnection. createConnection checks the token, looks up the device
 * id, loads the API configuration, fetches the config, checks the VPN state and then connects,
 * writing progress or error status to the external VPN state gateway along the way. Each failing
 * step emits one outcome and ends the flow, so one attempt emits at most one ServiceModule. A
 * successful connect saves the server as the current connection before emitting Connected.
 */
package app.connect.result

import app.account.AccountResult
import app.account.BestServerProvider
import app.account.BestServerResult
import app.account.DeviceInfoProvider
import app.account.DeviceInfoResult
import app.account.RefreshTokenResult
import app.account.TokenRefresher
import app.account.UserAccountProvider
import app.repository.ActiveUserSessionRepository
import app.repository.ApiConfigurationRepository
import app.repository.ConnectionInfoRepository
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthMode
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
 * Holds no mutable state of its own; all shared state lives in the injected repositories and
 * gateways.
 */
internal class ConnectWithWireGuardInteractor(
    private val vpnConnectionGateway: VpnConnectionService,
    private val getDeviceUniqueIdDomainInteractor: DeviceInfoProvider,
    private val externalVpnStateGateway: VpnStateService2,
    private val connectionInfoRepository: ConnectionInfoRepository,
    private val setupVpnDomainInteractor: VpnSetupSource,
    private val apiConfigurationRepository: ApiConfigurationRepository,
    private val obtainBestServerDomainInteractor: BestServerProvider,
    private val refreshTokenDomainInteractor: TokenRefresher,
    private val updateAccountDomainInteractor: UserAccountProvider,
    private val activeUserSessionRepository: ActiveUserSessionRepository
) : ConnectionInteractor {

    override fun execute(
        location: Location2,
        protocolSettings: VpnProtocolConfig.WireGuardConfig
    ): Flow<ServiceModule> {
        // flatMapLatest cancels a connection attempt still running when setup emits again, and
        // starts over with the new setup result.
        return setupVpnDomainInteractor.createSetupFlow(protocolSettings).flatMapLatest {
            when (it) {
                is SetupResult.FailedResult, SetupResult.PendingResult -> {
                    flowOf(ServiceModule.Pending)
                }
                is SetupResult.SetupSuccess -> {
                    val bestServer = getBestServer(location)
                    if (bestServer == null) {
                        // getBestServer returns null both when no server was found and when the
                        // lookup flow was empty.
                        flowOf(ServiceModule.ServerNotFound)
                    } else {
                        createConnection(
                            it.vpnCredentials,
                            protocolSettings,
                            bestServer,
                            it.dnsList
                        )
                    }
                }
            }
        }.catch {
            // Catches anything thrown upstream, including the errors createConnection rethrows. It
            // emits them as Error, after which the flow completes.
            emit(ServiceModule.Error(it))
        }
    }

    private fun createConnection(
        credentials: UserCredentials,
        protocolSettings: VpnProtocolConfig.WireGuardConfig,
        bestServer: Location2.Server,
        dnsList: List<String>
    ): Flow<ServiceModule> = flow {
        reportStatus(VpnState2.Progress("Validating access token..."))
        // Refresh errors go to RefreshTokenErrorHandler2, called with the collector and the
        // throwable. firstOrNull keeps only the first result, and a refresh flow that completes
        // empty yields null.
        val refreshTokenResultFlow = refreshTokenDomainInteractor.refreshToken(false).catch(
            { RefreshTokenErrorHandler2()(this, it) }
        ).firstOrNull()

        // The when has no else, so every RefreshTokenResult case must be listed, with null grouped
        // alongside success.
        val refreshedAccount = when (refreshTokenResultFlow) {
            RefreshTokenResult.RefreshTokenSuccess, null -> ServiceModule.RefreshSuccess
            RefreshTokenResult.RefreshTokenTimeout -> ServiceModule.Connected
            RefreshTokenResult.RefreshTokenNetworkError -> ServiceModule.Connected
            RefreshTokenResult.RefreshTokenNotNeeded -> ServiceModule.RefreshNotNeeded
            RefreshTokenResult.RefreshTokenPending -> ServiceModule.RefreshPending
            RefreshTokenResult.RefreshTokenCancelled -> ServiceModule.RefreshCancelled
            RefreshTokenResult.RefreshTokenExpired -> ServiceModule.RefreshExpired
            is RefreshTokenResult.RefreshTokenServiceFailure -> ServiceModule.RefreshServiceFailure(
                refreshTokenResultFlow.code,
                refreshTokenResultFlow.reason
            )

            RefreshTokenResult.RefreshTokenUnauthorized -> ServiceModule.Unavailable

            is RefreshTokenResult.RefreshTokenUnableFailure -> ServiceModule.RefreshUnableFailure(
                refreshTokenResultFlow.throwable
            )

            RefreshTokenResult.RefreshTokenRetryable -> ServiceModule.Pending
        }

        // Only results mapped to Connected let the attempt continue. Any other mapped value is
        // emitted after an Error status is written.
        if (refreshedAccount != ServiceModule.Connected) {
            reportStatus(VpnState2.Error("Error refreshing access token."))
            emit(refreshedAccount)
            return@flow
        }

        reportStatus(VpnState2.Progress("Getting uuid..."))
        // An exception from the device info flow is turned into UuidFailed instead of reaching
        // execute's catch.
        val deviceFlowResult = try {
            getDeviceUniqueIdDomainInteractor.getDeviceInfo().firstOrNull()
        } catch (t: Throwable) {
            reportStatus(VpnState2.Error("Getting uuid failed"))
            emit(ServiceModule.UuidFailed)
            return@flow
        }
        val deviceUuid = when (deviceFlowResult) {
            null -> {
                // An empty device info flow ends the attempt without emitting anything, so the
                // collector gets no outcome.
                return@flow
            }

            is DeviceInfoResult.UnableToObtainDeviceInfoFailure -> {
                reportStatus(VpnState2.Error("Getting uuid failed"))
                emit(ServiceModule.UuidFailed)
                return@flow
            }

            is DeviceInfoResult.Success -> {
                deviceFlowResult.deviceInfo
            }
        }

        reportStatus(VpnState2.Progress("Fetching WireGuard conf..."))
        // Both a failing and an empty configuration flow fall back to a default ApiConfiguration,
        // so the fetch always has a value to send.
        val apiConfig = apiConfigurationRepository.get().catch {
            emit(ApiConfiguration())
        }.firstOrNull() ?: ApiConfiguration()

        // This only builds a cold flow. Nothing is fetched until firstOrNull is called below,
        // inside the try that sorts the errors.
        val wireGuardConfResponse = when (protocolSettings.authMode) {
            AuthMode.UsernameAuth ->
                flow {
                    // The session is read inside the flow, so each retry started by retryWhen
                    // reads it again rather than reusing the token from the failed attempt.
                    val session = activeUserSessionRepository.get().firstOrNull()
                    if (session == null)
                        // A missing session or response leaves the inner flow empty, so
                        // wireGuardConf is null and the attempt ends silently.
                        return@flow
                    val response = vpnConnectionGateway.fetchWireGuardConfig(
                        session.accessToken,
                        bestServer,
                        deviceUuid,
                        apiConfig
                    ).firstOrNull()
                    if (response == null)
                        return@flow

                    emit(response)
                }.retryWhen(
                    RefreshOnFailureSuspend(
                        tokenRefresher = refreshTokenDomainInteractor
                    )
                )

            AuthMode.CertificateAuth -> vpnConnectionGateway.fetchOpenVpnConfig(
                credentials,
                bestServer,
                deviceUuid,
                apiConfig
            )
        }
        val wireGuardConf = try {
            wireGuardConfResponse.firstOrNull()
        } catch (t: Throwable) {
            reportStatus(VpnState2.Error("WireGuard conf fetch failed"))
            // Branches are tried from top to bottom and the first matching type wins. The two API
            // error types are rethrown and end up as Error in execute. A connection exception
            // triggers an account lookup to choose the outcome.
            val result =
                when (t) {
                    is VpnConnectionService.VpnApiError, is VpnConnectionService.VpnApiErrorResponse -> throw t

                    is VpnConnectionService.VpnErrorResponse ->
                        ServiceModule.ApiError(t.code, t.reason)

                    is VpnConnectionService.AccountExpiredException ->
                        ServiceModule.AccountExpired

                    is VpnConnectionService.AccountNotValidatedException ->
                        ServiceModule.AccountNotValidated

                    is VpnConnectionService.NoInternetConnectionException ->
                        ServiceModule.Unavailable

                    is VpnConnectionService.VpnTimeoutException ->
                        ServiceModule.Timeout

                    is VpnConnectionService.VpnConnectionException ->
                        verifyAccount()

                    else -> ServiceModule.Error(t)
                }
            emit(result)
            return@flow
        }
        if (wireGuardConf == null) {
            return@flow
        } else {
            // Errors from reading the state are swallowed and give null, which fails the Progress
            // check below.
            val vpnState = externalVpnStateGateway.getCurrentState().catch { }.firstOrNull()
            // The connect call is made only while the external state is Progress, as set by the
            // earlier reportStatus calls. Any other or unreadable state gives NotReady.
            if (vpnState !is VpnState2.Progress) {
                emit(ServiceModule.NotReady)
                return@flow
            } else {
                val result = try {
                    vpnConnectionGateway.connectWireGuard(protocolSettings, wireGuardConf, dnsList)
                        .firstOrNull()
                } catch (t: Throwable) {
                    // Writes the Error state itself, then passes the connect exception on as Error
                    // instead of rethrowing it.
                    externalVpnStateGateway.setVpnState(VpnState2.Error("WireGuard conf set failed")).firstOrNull()
                    emit(ServiceModule.Error(t))
                    return@flow
                }
                if (result == null)
                    return@flow
                else {
                    // The save happens before the emit, so Connected follows only a stored
                    // connection. If the save throws, execute emits Error instead.
                    saveLastServer(bestServer)
                    emit(ServiceModule.Connected)
                }
            }
        }
    }

    /**
     * Any result other than Success gives null, for example a failure result or an empty flow.
     */
    private suspend fun getBestServer(location: Location2): Location2.Server? {
        val bestServerResult =
            obtainBestServerDomainInteractor.findBestServer(
                location,
                SessionState.FailedState
            ).firstOrNull()
        return (bestServerResult as? BestServerResult.Success)?.server
    }

    private suspend fun reportStatus(status: VpnState2) {
        // Collects the whole setVpnState flow, so each step waits until the state write has
        // finished.
        externalVpnStateGateway.setVpnState(status).collect()
    }

    private suspend fun saveLastServer(bestServer: Location2.Server) {
        val connectionInfo =
            VpnConnectionState.CurrentConnection(
                server = bestServer,
                connectionStartTime = System.currentTimeMillis(),
                vpnProtocol = SessionState.FailedState
            )
        connectionInfoRepository.save(connectionInfo).collect()
    }

    private suspend fun verifyAccount(): ServiceModule {
        // Account errors are swallowed into null, which falls to the else branch and gives a
        // VerificationError with no cause.
        val accountResult = updateAccountDomainInteractor.observeAccount().catch {}.firstOrNull()
        val serviceModule = when (accountResult) {
            is AccountResult.Success -> {
                // isActive is checked first. An account that is active and has capReached set is
                // therefore still AccountVerified, and only an inactive account with capReached
                // gets a VerificationError.
                when {
                    accountResult.userAccount.isActive -> {
                        ServiceModule.AccountVerified
                    }

                    accountResult.userAccount.capReached -> {
                        ServiceModule.VerificationError()
                    }

                    else -> {
                        ServiceModule.AccountNotVerified(accountResult.userAccount)
                    }
                }
            }

            is AccountResult.Loading -> {
                ServiceModule.Pending
            }

            is AccountResult.UnableToGetAccountFailure -> {
                ServiceModule.VerificationError(accountResult.throwable)
            }

            else -> {
                // Covers a null result and any AccountResult type not matched above.
                ServiceModule.VerificationError()
            }
        }

        return serviceModule
    }
}
