package vpn.gateway

import android.app.Application
import android.app.Notification
import app.config.NotificationProvider
import app.config.PartnerConfiguration
import app.config.SdkConfiguration
import app.vpn.config.ApiConfiguration
import app.vpn.config.AuthMode
import app.vpn.config.AuthState
import app.vpn.config.DeviceUniqueId
import app.vpn.config.DnsSetting
import app.vpn.config.ExitCityMode
import app.vpn.config.Location2
import app.vpn.config.ServerSelection
import app.vpn.config.UserAccount
import app.vpn.config.UserCredentials
import app.vpn.config.VpnProtocolConfig
import app.vpn3.VpnConnection
import app.vpn3.VpnManagerImpl
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
import com.vallazo.vpn.module.wireguard.api.connection.WireGuardConfiguration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import obtatec.VpnConnectionFactory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer
import start.VpnApiClients
import vpn.api.VpnConnectionService

/**
 * VpnModuleConnectionGateway against the VPN API stand-in: a WireGuard config fetched for a server
 * and handed to the VPN manager as a WireGuard connection; IKEv2 credentials of a server and the
 * strongSwan connection made with them; a WireGuard config by the account's VPN credentials; double hop (entry and exit servers of two cities) for
 * WireGuard and OpenVPN; and how the API's 400/401/403/429 answers map to the gateway's exceptions.
 */
@RunWith(RobolectricTestRunner::class)
class VpnConnectionGatewayTest {

    companion object {
        private val server = StandInServer()

        @JvmStatic @BeforeClass fun startServer() = server.start(0)

        @JvmStatic @AfterClass fun stopServer() = server.stop()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val notification = NotificationProvider(1, Notification())
    private val sdkConfiguration = SdkConfiguration(PartnerConfiguration("partner", "key", "", "ikev2.standin"), notification, notification)
        .let { it.copy(vpnApi = it.vpnApi.copy(host = server.baseUrl + "v3/"), wireGuardApi = it.wireGuardApi.copy(host = server.baseUrl)) }
    private val clients = VpnApiClients(sdkConfiguration, app)

    /** The VPN manager, recording the connections it is asked to make. */
    private val connections = mutableListOf<VpnConnectionFactory<out VpnConnection>>()
    private val manager = object : VpnManagerImpl(app) {
        override fun connect(connectionFactory: VpnConnectionFactory<out VpnConnection>) {
            connections += connectionFactory
        }
    }
    private val gateway = VpnModuleConnectionGateway(manager, clients.wireGuardEndpoint,
        sdkConfiguration, clients.moshi, clients.endpoint)

    private val france = Location2.Country("France", "FR")
    private val paris = Location2.City("Paris", france, 48.8566, 2.3522)
    private val frankfurt = Location2.City("Frankfurt", Location2.Country("Germany", "DE"), 50.1109, 8.6821)
    private val newYork = Location2.City("New York", Location2.Country("United States", "US"), 40.7128, -74.006)
    private fun server(name: String, city: Location2.City, ip: String) = Location2.Server(name, city, ip, 40, true, true, true, null)
    private val parisServer = server("fr-par-01", paris, "10.64.1.1")
    private val uuid = DeviceUniqueId("uuid-1")

    private fun session(user: String): AuthState.ActiveSession {
        val login = runBlocking { clients.endpoint.login("login", SdkEndpoint.LoginApi.Request(user, "secret", "key", "uuid-1", "test", "android")) }
        return AuthState.ActiveSession(login.accessToken, login.refreshToken, 0L, login.accessExpireEpoch,
            UserAccount(login.accountType, user, false, true, login.email, login.subEndEpoch), null, null)
    }

    private fun error(block: suspend () -> Any): Throwable? = runCatching { runBlocking { block() } }.exceptionOrNull()

    @Test
    fun wireGuardConfigFromTheApiIsConnectedThroughTheVpnManager() {
        val conf = runBlocking { gateway.fetchWireGuardConfig(session("ana@example.com").accessToken, parisServer, uuid, ApiConfiguration()).first() }
        assertEquals("10.64.1.1:51820", conf.endpoint)
        assertTrue(conf.address, conf.address.startsWith("10.8."))
        val settings = VpnProtocolConfig.WireGuardConfig(false, emptyList(), emptyList(), DnsSetting.DefaultDns,
            AuthMode.UsernameAuth, ExitCityMode.Disabled)
        runBlocking { gateway.connectWireGuard(settings, conf, listOf("10.0.0.53")).first() }
        val profile = (connections.single() as WireGuardConfiguration).vpnProfile
        assertEquals("10.64.1.1:51820", profile.peers.single().endpoint)
        assertEquals(conf.publicKey, profile.peers.single().publicKey)
        assertEquals(listOf("10.0.0.53"), profile.clientInterface.dnsServers)
    }

    @Test
    fun wireGuardConfigByTheAccountsVpnCredentials() {
        val auth = runBlocking { clients.endpoint.login("login", SdkEndpoint.LoginApi.Request("eve@example.com", "secret", "key", "u", "test", "android")) }
            .loginResponseAuth!!
        val conf = runBlocking { gateway.fetchOpenVpnConfig(UserCredentials(auth.username, auth.password), parisServer, uuid, ApiConfiguration()).first() }
        assertEquals("10.64.1.1:51820", conf.endpoint)
        val wrong = error { gateway.fetchOpenVpnConfig(UserCredentials(auth.username, "wrong"), parisServer, uuid, ApiConfiguration()).first() }
        assertTrue(wrong.toString(), wrong is VpnConnectionService.VpnBadRequestException)
    }

    @Test
    fun ikev2CredentialsOfTheServerMakeTheStrongSwanConnection() {
        val credentials = runBlocking { gateway.fetchCredentials("fr-par-01", session("bo@example.com")).first() }
        assertTrue(credentials.username.isNotEmpty() && credentials.password.isNotEmpty())
        val settings = VpnProtocolConfig.Ikev2Config(false, emptyList(), emptyList(), DnsSetting.DefaultDns, false)
        runBlocking { gateway.connectIkev2(credentials, parisServer, settings, listOf("10.0.0.53")).first() }
        val made = connections.single().toString()
        assertTrue(made, made.contains("hostName=fr-par-01") && made.contains("username=${credentials.username}")
            && made.contains("remoteId=ikev2.standin") && made.contains("routes=0.0.0.0/0"))
    }

    @Test
    fun ikev2TunnelMtuIsNoLowerThanTheIpv6Minimum() {
        val settings = VpnProtocolConfig.Ikev2Config(false, emptyList(), emptyList(), DnsSetting.DefaultDns, false)
        runBlocking { gateway.connectIkev2(UserCredentials("u", "p"), parisServer, settings, emptyList()).first() }
        val mtu = Regex("mtu=(\\d+)").find(connections.single().toString())!!.groupValues[1].toInt()
        assertTrue("mtu $mtu", mtu in 1280..1500)
    }

    @Test
    fun doubleHopTakesTheLeastLoadedServersOfTheTwoCities() {
        val session = session("cy@example.com")
        val wireGuard = runBlocking { gateway.connectMultihopDevice(paris, frankfurt, uuid, false, session, ApiConfiguration()).first() }
        assertEquals("fr-par-01", wireGuard.entryServerName)
        assertEquals("de-fra-01", wireGuard.exitServerName)
        assertEquals("10.64.1.1:51820", wireGuard.wireGuardConf.endpoint)
        val openVpn = runBlocking {
            gateway.fetchMultihopServer(frankfurt, newYork, session, ServerSelection.AutomaticSelection, ApiConfiguration()).first()
        }
        assertEquals("us-nyc-01", openVpn.exitServerName)
        assertEquals(443, openVpn.port)
    }

    @Test
    fun apiErrorsMapByStatusAndCode() {
        val session = session("dee@example.com")
        val nowhere = server("xx-nowhere-01", paris, "10.64.9.9")
        val noServer = error { gateway.fetchWireGuardConfig(session.accessToken, nowhere, uuid, ApiConfiguration()).first() }
        assertEquals(1003, (noServer as VpnConnectionService.VpnErrorResponse).code)
        val noCity = error { gateway.fetchMultihopServer(paris, Location2.City("Atlantis", france, 0.0, 0.0), session,
            ServerSelection.ManualSelection, ApiConfiguration()).first() }
        assertTrue(noCity.toString(), noCity is VpnConnectionService.VpnStateException)
        val badToken = error { gateway.fetchCredentials("fr-par-01", session.copy(accessToken = "no-such-token")).first() }
        assertTrue(badToken.toString(), badToken is VpnConnectionService.VpnApiErrorResponse)
        val noWireGuard = error { gateway.connectMultihopDevice(newYork, paris, uuid, false, session, ApiConfiguration()).first() }
        assertTrue(noWireGuard.toString(), noWireGuard is VpnConnectionService.VpnConnectionException)
        repeat(10) { runBlocking { gateway.fetchWireGuardConfig(session.accessToken, parisServer, uuid, ApiConfiguration()).first() } }
        val tooMany = error { gateway.fetchWireGuardConfig(session.accessToken, parisServer, uuid, ApiConfiguration()).first() }
        assertTrue(tooMany.toString(), tooMany is VpnConnectionService.VpnTimeoutException)
    }
}
