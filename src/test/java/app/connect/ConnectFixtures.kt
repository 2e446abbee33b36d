package app.connect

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
import app.repository.ConnectionStore
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthMode
import app.vpn.config.AuthState
import app.vpn.config.ConnectionConfig
import app.vpn.config.DeviceUniqueId
import app.vpn.config.DnsSetting
import app.vpn.config.ExitCityMode
import app.vpn.config.Location2
import app.vpn.config.ServerSelection
import app.vpn.config.ServerSelector
import app.vpn.config.SessionState
import app.vpn.config.UserAccount
import app.vpn.config.UserCredentials
import app.vpn.config.VpnConnectionState
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.VpnState2
import app.vpn.config.WireGuardConfFile
import domain.location.SetupResult
import domain.location.VpnSetupSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import vpn.api.VpnConnectionService
import vpn.api.VpnStateService2

/** Locations, a logged-in session and protocol settings the connect tests share. */
object Places {
    val paris = Location2.City("Paris", Location2.Country("France", "FR"), 48.85, 2.35)
    val berlin = Location2.City("Berlin", Location2.Country("Germany", "DE"), 52.52, 13.40)
    fun server(name: String, city: Location2.City, ip: String = "127.0.0.1") =
        Location2.Server(name, city, ip, 10, true, true, true, null)
    val account = UserAccount(1, "ana", false, true, "ana@example.com", 0L)
    val session = AuthState.ActiveSession("access-ana", "refresh-ana", 0L, 0L, account, UserCredentials("u", "p"), null)
    fun wireGuard(multihop: ExitCityMode = ExitCityMode.Disabled) = VpnProtocolConfig.WireGuardConfig(
        false, emptyList(), emptyList(), DnsSetting.DefaultDns, AuthMode.UsernameAuth, multihop)
    fun openVpn(multihop: ExitCityMode = ExitCityMode.Disabled) = VpnProtocolConfig.OpenVpnConfig(
        false, emptyList(), emptyList(), DnsSetting.DefaultDns, 443, ServerSelection.AutomaticSelection,
        false, false, true, emptyList(), false, multihop)
    val ikev2 = VpnProtocolConfig.Ikev2Config(false, emptyList(), emptyList(), DnsSetting.DefaultDns, false)
    val toBerlin = ExitCityMode.Enabled(ServerSelector.ByCityName("Berlin", "DE"))
}

/** The VPN state as the tunnel reports it; each state set is kept in order. */
class States : VpnStateService2 {
    val state = MutableStateFlow<VpnState2>(VpnState2.Idle)
    val seen = mutableListOf<VpnState2>()
    override fun getVpnState(): Flow<VpnState2> = state
    override fun getCurrentState(): Flow<VpnState2> = flowOf(state.value)
    override fun setVpnState(vpnState: VpnState2): Flow<Unit> = flow { state.value = vpnState; seen += vpnState; emit(Unit) }
}

/**
 * The VPN API and tunnels as the interactors reach them: each call is written down, a tunnel that is asked to
 * connect reports Connected.
 */
class Gateway(private val states: States) : VpnConnectionService {
    val calls = mutableListOf<String>()
    private fun up(call: String) = flow { calls += call; states.state.value = VpnState2.Connected("up"); emit(Unit) }
    override fun fetchCredentials(serverName: String, userSession: AuthState.ActiveSession) =
        flow { calls += "ikev2 setup $serverName ${userSession.accessToken}"; emit(UserCredentials("ike-$serverName", "pw")) }
    override fun connectWithCredentials(vpnCredentials: UserCredentials, server: Location2.Server,
        protocolSettings: VpnProtocolConfig.OpenVpnConfig, dns: List<String>) =
        up("openvpn ${server.name}:${protocolSettings.port} scramble=${protocolSettings.isScrambleOn} ${vpnCredentials.username} $dns")
    override fun fetchWireGuardConfig(authToken: String, server: Location2.Server, uniqueId: DeviceUniqueId,
        apiConfiguration: ApiConfiguration) = flow {
        calls += "wireguard conf ${server.name} $authToken ${uniqueId.value}"
        emit(WireGuardConfFile(listOf("10.64.0.1"), "10.64.0.2/32", "key", listOf("0.0.0.0/0"), "${server.ip}:51820", "pub"))
    }
    override fun connectWireGuard(protocolSettings: VpnProtocolConfig.WireGuardConfig, wireGuardConf: WireGuardConfFile,
        dns: List<String>) = up("wireguard ${wireGuardConf.endpoint} $dns")
    override fun disconnect(): Flow<Unit> = flow { calls += "disconnect"; emit(Unit) }
    override fun connectMultihopDevice(entryCity: Location2.City, exitCity: Location2.City, uniqueId: DeviceUniqueId,
        allowLan: Boolean, userSession: AuthState.ActiveSession, apiConfiguration: ApiConfiguration) =
        emptyFlow<ConnectionConfig.WireGuardConfig>()
    override fun connectIkev2(vpnCredentials: UserCredentials, server: Location2.Server,
        protocolSettings: VpnProtocolConfig.Ikev2Config, dns: List<String>) =
        up("ikev2 ${server.name} ${vpnCredentials.username} $dns")
    override fun fetchOpenVpnConfig(vpnCredentials: UserCredentials, server: Location2.Server, uniqueId: DeviceUniqueId,
        apiConfiguration: ApiConfiguration) = emptyFlow<WireGuardConfFile>()
    override fun fetchMultihopServer(entryCity: Location2.City, exitCity: Location2.City, userSession: AuthState.ActiveSession,
        internetProtocol: ServerSelection, apiConfiguration: ApiConfiguration) = flow {
        calls += "doublehop ${entryCity.name} > ${exitCity.name}"
        emit(ConnectionConfig.OpenVpnConfig("fr-par-1", "de-ber-1", 1194))
    }
}

/** The account side the interactors read: a logged-in, active account whose token is still valid. */
class Account(
    val session: AuthState.ActiveSession = Places.session,
    private val best: Location2.Server = Places.server("fr-par-1", Places.paris),
) {
    val saved = mutableListOf<VpnConnectionState>()
    val setup = object : VpnSetupSource {
        override fun createSetupFlow(vpnProtocolSettings: VpnProtocolConfig): Flow<SetupResult> =
            flowOf(SetupResult.SetupSuccess(session, UserCredentials("vpn-ana", "pw"), listOf("9.9.9.9")))
    }
    val connections = object : ConnectionInfoRepository {
        override fun save(connectionInfo: VpnConnectionState): Flow<Unit> = flow { saved += connectionInfo; emit(Unit) }
    }
    val bestServer = object : BestServerProvider {
        override fun findBestServer(location: Location2, protocol: SessionState): Flow<BestServerResult> =
            flowOf(BestServerResult.Success(best))
    }
    // TokenRefreshInteractor reports a token that needs no refresh as RefreshTokenNetworkError.
    val tokens = object : TokenRefresher {
        override fun refreshToken(forceRefresh: Boolean): Flow<RefreshTokenResult> = flowOf(RefreshTokenResult.RefreshTokenNetworkError)
    }
    val accounts = object : UserAccountProvider {
        override fun observeAccount(): Flow<AccountResult> = flowOf(AccountResult.Success(Places.account))
    }
    val sessions = object : ActiveUserSessionRepository {
        override fun getUserAccount() = flowOf(Places.account)
        override fun save(activeUserSession: AuthState.ActiveSession) = flowOf(Unit)
        override fun clear() = flowOf(Unit)
        override fun get() = flowOf(session)
    }
    internal val deviceId = object : DeviceInfoProvider {
        override fun getDeviceInfo(): Flow<DeviceInfoResult> = flowOf(DeviceInfoResult.Success(DeviceUniqueId("device-1")))
    }
    val apiConfiguration = object : ApiConfigurationRepository {
        override fun save(apiConfiguration: ApiConfiguration) = flowOf(Unit)
        override fun get(): Flow<ApiConfiguration?> = flowOf(ApiConfiguration())
    }
    /** The stored server list: one server in Paris, one in Berlin. */
    val servers = object : ConnectionStore {
        private val all = listOf(Places.server("fr-par-1", Places.paris), Places.server("de-ber-1", Places.berlin))
        override fun getAllServers() = flowOf(all)
        override fun getServersByCity(city: Location2.City) = flowOf(all.filter { it.city == city })
        override fun getServersByCountry(country: Location2.Country) = flowOf(all.filter { it.city.country == country })
        override fun getServersByName(name: String) = flowOf(all.filter { it.name == name })
        override fun getServerCountriesByCode(code: String) = flowOf(all.map { it.city.country }.filter { it.code == code })
        override fun getAllServersCities() = flowOf(all.map { it.city })
        override fun getServerCitiesByCountry(country: Location2.Country) = flowOf(all.map { it.city }.filter { it.country == country })
        override fun getServerCitiesByName(country: String, name: String) =
            flowOf(all.map { it.city }.filter { it.country.code == country && it.name == name })
        override fun updateServers(servers: List<Location2.Server>) = flowOf(Unit)
    }
}
