/*
 * Turns an OpenVPN connect request into a flow of connection outcomes. The setup flow runs first.
 * On success, a best server is looked up, the tunnel is started with the setup's credentials and
 * DNS list, a current-connection record is saved, and the external VPN state stream is watched. A
 * Connected state leads to an account check that maps account status to an outcome. A pending or
 * failed setup gives Disconnected, no server gives Connected, and an empty or failing flow gives a
 * connection failure.
 */
package app.connect.result

import app.account.AccountResult
import app.account.BestServerProvider
import app.account.BestServerResult
import app.account.UserAccountProvider
import app.repository.ConnectionInfoRepository
import kotlinx.coroutines.flow.catch as catchError
import app.flow.singleValueFlow as singleFlowOf
import app.vpn.config.Location2
import app.vpn.config.VpnProtocolConfig.OpenVpnConfig
import app.vpn.config.SessionState
import app.vpn.config.VpnConnectionState
import app.vpn.config.VpnState2
import domain.location.SetupResult
import domain.location.VpnSetupSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onEmpty
import vpn.api.VpnConnectionService
import vpn.api.VpnStateService2

class ConnectWithOpenVpnInteractor(
    private val vpnConnectionGateway: VpnConnectionService,
    private val setupVpnDomainInteractor: VpnSetupSource,
    private val connectionInfoRepository: ConnectionInfoRepository,
    private  val obtainBestServerDomainInteractor: BestServerProvider,
    private val updateAccountDomainInteractor: UserAccountProvider,
    private val externalVpnStateGateway: VpnStateService2
) : Connector {

    override fun connect(location: Location2, protocolSettings: OpenVpnConfig): Flow<ConnectOutcome> {
        // With flatMapLatest, a newer setup result cancels any work still running for the previous
        // one.
        return setupVpnDomainInteractor.createSetupFlow(protocolSettings).flatMapLatest { setupResponse ->
            when(setupResponse) {
                is SetupResult.SetupSuccess -> {
                    // This is null when the lookup emits nothing or emits a result other than
                    // Success.
                    val bestServer = getBestServer(location)
                    bestServer?.let {  bestServer ->
                        singleFlowOf(connect(bestServer, protocolSettings, setupResponse))
                        }?: singleFlowOf(ConnectOutcome.Connected)
                }
                SetupResult.PendingResult, SetupResult.FailedResult -> singleFlowOf(ConnectOutcome.Disconnected)
            }
        }.onEmpty { emit(ConnectOutcome.ConnectionFailure()) }
            .catch { error ->
                emit(ConnectOutcome.ConnectionFailure(error))
            }
    }

    private suspend fun connect(bestServer: Location2.Server,
        protocolSettings: OpenVpnConfig,
        setupResponse: SetupResult.SetupSuccess
    ): ConnectOutcome {
        // Only the first emission is awaited, and its value is discarded. The outcome comes from
        // the state stream below instead.
        vpnConnectionGateway.connectWithCredentials(
            setupResponse.vpnCredentials,
            bestServer,
            protocolSettings,
            setupResponse.dnsList
        ).firstOrNull()

        // The record is saved before the tunnel's outcome is known, so it exists even when the
        // result is Cancelled or a failure.
        sendConnectedEvent(bestServer)

        // Wait for the tunnel's outcome: the states before it reports connecting are those of
        // before this connect; then the first state that is neither connecting, disconnecting
        // nor an error
        var tunnelStarted = false
        val connectingResult = externalVpnStateGateway.getVpnState()
            .onEach { if (it is VpnState2.Connecting) tunnelStarted = true }
            .filter { vpnState -> vpnState is VpnState2.Connected || tunnelStarted && vpnState !is VpnState2.Connecting && vpnState !is VpnState2.Disconnecting && vpnState !is VpnState2.Error }
            .firstOrNull()
        return when(connectingResult) {
            // Null means the state stream completed before the tunnel's outcome.
            null -> ConnectOutcome.ConnectionFailure()
            is VpnState2.Connected -> verifyAccount()
            else -> {
                // Any other accepted state counts as a cancellation. This is a state after
                // Connecting that is not Connecting, Disconnecting, Error or Connected.
                ConnectOutcome.Cancelled
            }
        }
    }


    private suspend fun getBestServer(location: Location2): Location2.Server? {
        val findResult = obtainBestServerDomainInteractor.findBestServer(location, SessionState.LoadingState).firstOrNull()
        return (findResult as? BestServerResult.Success)?.server
    }

    private suspend fun sendConnectedEvent(server: Location2.Server) {
        // collect() suspends until the save flow completes. The start time is wall-clock
        // milliseconds taken at the moment of saving.
        connectionInfoRepository.save(
            VpnConnectionState.CurrentConnection(
                server = server, connectionStartTime = System.currentTimeMillis(), vpnProtocol = SessionState.LoadingState
        )).collect()
    }

    private suspend fun verifyAccount(): ConnectOutcome {
        // The empty catch swallows stream errors, so a failing stream completes without a value.
        // firstOrNull then gives null, which falls to the else branch.
        val accountResult =
            updateAccountDomainInteractor.observeAccount().catchError { }.firstOrNull()
        return when(accountResult) {
            is AccountResult.Success  -> {
                val account = accountResult.userAccount
                // The order matters. An active account yields Idle even when capReached is set, so
                // the cap is checked only for inactive accounts.
                when {
                    account.isActive -> ConnectOutcome.Idle
                    account.capReached -> ConnectOutcome.VerifyAccountFailure()
                    else ->ConnectOutcome.InactiveAccountFailure(account)
            }}
                // A Loading first value ends the check with Disconnected instead of waiting for a
                // later value.
                AccountResult.Loading -> ConnectOutcome.Disconnected
            is AccountResult.UnableToGetAccountFailure ->  ConnectOutcome.VerifyAccountFailure(accountResult.throwable)
            else -> ConnectOutcome.VerifyAccountFailure()
        }
    }
}
