/*
 * Declares the VPN connection calls for three protocols, each returning a Flow. By their parameter
 * types, the OpenVPN and IKEv2 connects take UserCredentials from fetchCredentials. The WireGuard
 * connect takes a WireGuardConfFile from fetchWireGuardConfig. The multihop calls take an entry
 * city and an exit city.
 */
package vpn.api

import kotlinx.coroutines.flow.Flow
import kotlin.Unit
import app.vpn.config.ApiConfiguration
import app.vpn.config.ApiException
import app.vpn.config.AuthState
import app.vpn.config.ConnectionConfig
import app.vpn.config.DeviceUniqueId
import app.vpn.config.Location2
import app.vpn.config.ServerSelection
import app.vpn.config.UserCredentials
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.WireGuardConfFile

interface VpnConnectionService {
    class WireGuardConnectException : RuntimeException("Failed to connect to WireGuard")
    class VpnApiError() : ApiException()
    class VpnFailureException : RuntimeException()
    class AccountExpiredException : RuntimeException("The user account is expired.")
    class AccountNotValidatedException : RuntimeException("The user account is not validated.")
    class VpnTimeoutException : RuntimeException()
    class VpnConnectionException : RuntimeException()
    class VpnConfigException : RuntimeException()
    class WireGuardConfigException : RuntimeException("Check the WireGuard configuration")
    class VpnUnavailableException : RuntimeException()
    class VpnStateException : RuntimeException()
    class VpnApiErrorResponse() : ApiException()
    class VpnBadRequestException : RuntimeException("The VPN API rejected the request's fields")
    class VniNotAllowedException : RuntimeException("The user account is not verified")

    /**
     * Yields credentials for a server name and session; connectWithCredentials and connectIkev2
     * both take a UserCredentials.
     */
    fun fetchCredentials(
        serverName: String,
        userSession: AuthState.ActiveSession
    ): Flow<UserCredentials>

    /**
     * DNS servers are a list of strings, in the same form for every connect call.
     */
    fun connectWithCredentials(
        vpnCredentials: UserCredentials,
        server: Location2.Server,
        protocolSettings: VpnProtocolConfig.OpenVpnConfig,
        dns: List<String>
    ): Flow<Unit>

    fun fetchWireGuardConfig(
        authToken: String,
        server: Location2.Server,
        uniqueId: DeviceUniqueId,
        apiConfiguration: ApiConfiguration,
    ):Flow<WireGuardConfFile>
    /**
     * Needs a WireGuardConfFile, which fetchWireGuardConfig produces from an auth token, server,
     * device id and configuration.
     */
    fun connectWireGuard(
        protocolSettings: VpnProtocolConfig.WireGuardConfig,
        wireGuardConf: WireGuardConfFile,
        dns: List<String>
    ): Flow<Unit>

    fun disconnect() : Flow<Unit>

    /**
     * Returns a WireGuard connection config for the city pair, and takes allowLan as a flag,
     * unlike the single-server calls.
     */
    fun connectMultihopDevice(
        entryCity: Location2.City,
        exitCity: Location2.City,
        uniqueId: DeviceUniqueId,
        allowLan: Boolean,
        userSession: AuthState.ActiveSession,
        apiConfiguration: ApiConfiguration,
    ):Flow<ConnectionConfig.WireGuardConfig>

    fun connectIkev2(
        vpnCredentials: UserCredentials,
        server: Location2.Server,
        protocolSettings: VpnProtocolConfig.Ikev2Config,
        dns: List<String>
    ): Flow<Unit>

    fun fetchOpenVpnConfig(
        vpnCredentials: UserCredentials,
        server: Location2.Server,
        uniqueId: DeviceUniqueId,
        apiConfiguration: ApiConfiguration,
    ): Flow<WireGuardConfFile>

    /**
     * Returns an OpenVPN connection config for the city pair, and takes a ServerSelection for the
     * internet protocol.
     */
    fun fetchMultihopServer(
        entryCity: Location2.City,
        exitCity: Location2.City,
        userSession: AuthState.ActiveSession,
        internetProtocol: ServerSelection,
        apiConfiguration: ApiConfiguration,
    ): Flow<ConnectionConfig.OpenVpnConfig>

    class NoInternetConnectionException : RuntimeException("Not connected to internet or host is not reachable")

    /**
     * Unlike the server and config response errors, code and reason are public here, so callers
     * can branch on them.
     */
    class VpnErrorResponse(val code: Int, val reason: String? = null) : RuntimeException()
}
