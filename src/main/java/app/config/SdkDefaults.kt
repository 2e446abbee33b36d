/*
 * Builds the fixed default client settings and the descriptions of the VPN, WireGuard and
 * account-creation APIs. A private account type table and a state-to-code mapper are attached only
 * to the VPN API. All values are created once, on first access to the object, and every
 * configuration that keeps its defaults shares them.
 */
package app.config

import api.ApiConstants
import com.velvivia.vpnsdk.data.AccountState
import java.util.Locale

object SdkDefaults {

    /**
     * Each map is built from AccountStatus.type pairs, whose first element is the Int code.
     * PENDING is grouped with the suspended types here.
     */
    private val accountTypes: AccountTypes = AccountTypes(
        activeTypes = mapOf(AccountStatus.ACTIVE.type),
        cappedTypes = mapOf(AccountStatus.CAP_REACHED.type),
        suspendedTypes = mapOf(
            AccountStatus.SUSPENDED.type,
            AccountStatus.CLOSED.type,
            AccountStatus.PENDING.type,
            AccountStatus.PAUSED.type
        ),
        unknownError = AccountStatus.UNKNOWN.type.second,
        accountStatusCodeMapper = AccountStatusCodeMapper
    )

    val defaultClientConfiguration = ClientConfiguration(
        buildVersion = "Android-2.3.0.217269",
        clientVersion = "2.3.0.217269",
        locale = Locale.US,
        isExtendedLoggingEnabled = false
    )

    /**
     * Token refresh uses the same path as log-in.
     */
    val defaultVpnApi = VpnApi(
        host = "https://api.service.example/v3/",
        mirrors = ApiConstants.API_MIRRORS.toList(),
        logInEndpoint = "login",
        logOutEndpoint = "logout",
        refreshTokenEndpoint = "login",
        protocolsEndpoint = "protocols",
        serversEndpoint = "servers",
        configurationEndpoint = "config",
        ikev2CredentialsEndpoint = "protocols/ikev2/setup",
        accountEndpoint = "account",
        multihopEndpoint = "doublehop",
        ipGeoApi = "ipgeo",
        accountTypes = accountTypes
    )

    val defaultWireGuardApi = WireGuardApi(
        host = "https://api.service.example/",
        mirrors = ApiConstants.API_MIRRORS.toList(),
        bearerAuthEndpoint = "v3/wireguard",
        credentialsAuthEndpoint = "generate",
        credentialsAuthToken = ""
    )

    /**
     * Unlike the other two APIs, this one lists no mirrors.
     */
    val defaultCreateAccountApi = CreateAccountApi(
        host = "https://api.service.example/v3/",
        mirrors = emptyList(),
        createAccountEndpoint = "create"
    )

    // Maps an account state to the numeric code of the matching account status
    private object AccountStatusCodeMapper : (AccountState) -> Int {
        // Any state without its own branch maps to the ACTIVE code. For example, CLOSED yields
        // AccountStatus.CLOSED.type.first.
        override fun invoke(input: AccountState): Int {
            val status = when (input) {
                AccountState.PAUSED -> AccountStatus.PAUSED
                AccountState.CLOSED -> AccountStatus.CLOSED
                AccountState.SUSPENDED -> AccountStatus.SUSPENDED
                AccountState.CAP_REACHED -> AccountStatus.CAP_REACHED
                else -> AccountStatus.ACTIVE
            }
            return status.type.first
        }
    }
}
