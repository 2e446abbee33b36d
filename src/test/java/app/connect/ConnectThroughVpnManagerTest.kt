package app.connect

import android.app.Application
import android.app.Notification
import app.config.NotificationProvider
import app.config.PartnerConfiguration
import app.config.SdkConfiguration
import app.vpn.config.AuthState
import app.vpn.config.UserAccount
import app.vpn.config.VpnProtocolConfig
import app.vpn.config.VpnState2
import app.vpn.service.VpnConnectionManager.ConnectResult
import app.vpn3.VpnConnection
import app.vpn3.VpnManagerImpl
import com.cyvano.vpn.module.strongswan.api.configuration.StrongSwanConfiguration
import com.vallazo.vpn.module.wireguard.api.connection.WireGuardConfiguration
import com.velvivia.vpnsdk.data.gateway.retrofit.SdkEndpoint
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
import vpn.gateway.VpnModuleConnectionGateway

/**
 * connect on VpnConnectionImpl, down through the connect interactors and VpnModuleConnectionGateway (against the
 * VPN API stand-in) to VpnManagerImpl: each protocol hands the VPN manager its own tunnel for the chosen server.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectThroughVpnManagerTest {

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

    private fun session(user: String): AuthState.ActiveSession {
        val login = runBlocking { clients.endpoint.login("login", SdkEndpoint.LoginApi.Request(user, "secret", "key", "uuid-1", "test", "android")) }
        return AuthState.ActiveSession(login.accessToken, login.refreshToken, 0L, login.accessExpireEpoch,
            UserAccount(login.accountType, user, false, true, login.email, login.subEndEpoch), null, null, tokeAuthMode = true)
    }

    /** Connects with the settings; the tunnel the VPN manager is given reports connected. */
    private fun connect(user: String, settings: VpnProtocolConfig): Pair<ConnectResult, VpnConnectionFactory<out VpnConnection>> {
        val states = States()
        val made = mutableListOf<VpnConnectionFactory<out VpnConnection>>()
        val manager = object : VpnManagerImpl(app) {
            override fun connect(connectionFactory: VpnConnectionFactory<out VpnConnection>) {
                made += connectionFactory
                states.state.value = VpnState2.Connected("connected")
            }
        }
        val gateway = VpnModuleConnectionGateway(manager, clients.wireGuardEndpoint,
            sdkConfiguration, clients.moshi, clients.endpoint)
        val engine = ConnectTest.Engine(Account(session(user), Places.server("fr-par-01", Places.paris, "10.64.1.1")), states, gateway)
        return engine.connect(settings) to made.single()
    }

    @Test
    fun eachProtocolMakesItsTunnelForTheChosenServer() {
        val (wireGuardResult, wireGuard) = connect("ana@example.com", Places.wireGuard())
        assertEquals(ConnectResult.Connected, wireGuardResult)
        val profile = (wireGuard as WireGuardConfiguration).vpnProfile
        assertEquals("10.64.1.1:51820", profile.peers.single().endpoint)
        assertEquals(listOf("9.9.9.9"), profile.clientInterface.dnsServers)

        val (openVpnResult, openVpn) = connect("bo@example.com", Places.openVpn())
        assertEquals(ConnectResult.Connected, openVpnResult)
        assertTrue(openVpn.toString(), openVpn is vpn.VpnConnectionFactory)

        val (ikev2Result, ikev2) = connect("cy@example.com", Places.ikev2)
        assertEquals(ConnectResult.Connected, ikev2Result)
        assertTrue(ikev2.toString(), ikev2 is StrongSwanConfiguration && ikev2.toString().contains("hostName=fr-par-01"))
    }
}
