/*
 * Builds a one-shot flow that gathers what a VPN connection needs for the given protocol: the
 * active session, the VPN credentials and a DNS server list. Credentials come from the session
 * itself or, outside token-auth mode, from the credentials repository combined with the
 * access-token gateway. A missing session or missing credentials makes the flow emit a single
 * failed result and stop. Otherwise it emits exactly one success, and the DNS list is fetched only
 * after the credentials are settled.
 */
package domain.location

import app.account.DnsListProvider
import app.account.DnsListResult
import app.repository.ActiveUserSessionRepository
import app.repository.CredentialsRepository
import app.vpn.config.DnsSetting
import app.vpn.config.VpnProtocolConfig.Ikev2Config
import app.vpn.config.VpnProtocolConfig.OpenVpnConfig
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.VpnProtocolConfig.WireGuardConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import vpn.api.AccessTokenService

internal class SetupVpnDomainInteractor(
    private val userSessionRepository: ActiveUserSessionRepository,
    private val userCredentialsRepository: CredentialsRepository,
    private val sdkConfigurationGateway: AccessTokenService,
    private val getDnsListDomainInteractor: DnsListProvider,
) : VpnSetupSource {

    override fun createSetupFlow(vpnProtocolSettings: VpnProtocolConfig): Flow<SetupResult> =
        flow {
            // Only the first session value is read; a flow that completes without emitting also
            // gives null and is treated as no session.
            val activeSession = userSessionRepository.get().firstOrNull()
            if (activeSession == null) {
                emit(SetupResult.FailedResult)
                return@flow
            }
            var userCredentials = activeSession.vpnCredentials
            if (userCredentials == null) {
                // In token-auth mode without stored session credentials nothing is looked up, so
                // the check below fails the setup.
                if (!activeSession.tokeAuthMode) {
                    // Stored credentials get "@<value>" appended to the username when the gateway value is not blank
                    userCredentials =
                        userCredentialsRepository.get().flatMapLatest { credentials ->
                            sdkConfigurationGateway.getAccessToken().map {
                                // For example, username "user" with gateway value "abc" becomes
                                // "user@abc".
                                if (it.isNotBlank()) {
                                    credentials.copy(
                                        username = credentials.username + "@" + it,
                                    )
                                } else {
                                    credentials
                                }
                            }
                        }.firstOrNull()
                }
            }
            // Also reached when the repository or gateway flow completes without emitting.
            if (userCredentials == null) {
                emit(SetupResult.FailedResult)
                return@flow
            }
            // There is no else branch, so every protocol config kind must be listed here.
            val dnsSettings = when (vpnProtocolSettings) {
                is Ikev2Config -> vpnProtocolSettings.dns
                is OpenVpnConfig -> vpnProtocolSettings.dns
                is WireGuardConfig -> vpnProtocolSettings.dns
            }
            emit(
                SetupResult.SetupSuccess(
                    userSession = activeSession,
                    vpnCredentials = userCredentials,
                    dnsList = getDnsList(dnsSettings),
                ),
            )
        }

    /**
     * Skips any non-success results and takes the first success. If none arrives it returns an
     * empty list, so a DNS lookup failure does not fail the setup.
     */
    private suspend fun getDnsList(dnsSettings: DnsSetting): List<String> =
        getDnsListDomainInteractor.getDnsList(dnsSettings).filter {
            it is DnsListResult.Success
        }.map {
            it as DnsListResult.Success
        }.map {
            it.dnsList
        }.firstOrNull() ?: emptyList()
}
