package vpn.service

import android.app.Application
import android.app.Notification
import android.app.Service
import app.vpn.holder.VpnSdkHolder
import app.vpn.model.Credentials
import app.vpn2.VpnSdk
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.vpn.IpInfo
import com.lantavia.epaassdk.vpn.Location
import java.net.HttpURLConnection
import java.net.URL
import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import standin.server.StandInServer
import vpn.settings.VpnSettings

/**
 * The VPN engine as the VPN start builds it (WlService.initialize: VpnSdk, its Dagger graph), on the
 * stand-in VPN API: a login with the tokens the app cloud's enable call hands out, then the locations
 * ("city^.^cc" keys from the server list) and the IP geolocation.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WlEngineTest {

    companion object {
        private val server = StandInServer()

        @JvmStatic @BeforeClass fun startServer() = server.start(0)

        @JvmStatic @AfterClass fun stopServer() = server.stop()
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        val notification = Pair(Notification(), 1)
        EvroVioProvider.context = app
        EvroVioProvider.config = EvroVioConfig().apply {
            vpnConfig = EvroVioConfig.VpnConfig(notification, notification, notification, notification)
        }
        VpnSettings.initialize(app)
        WlService.initialize(app)
        // the same configuration, its API hosts pointed at the stand-in
        val built = VpnSdkHolder.configuration!!
        val standIn = built.copy(
            vpnApi = built.vpnApi.copy(host = server.baseUrl + "v3/"),
            wireGuardApi = built.wireGuardApi.copy(host = server.baseUrl),
        )
        WlService.vpnSdk = (VpnSdk.initialize(app, standIn) as VpnSdk.Companion.InitResult.Success).vpnSdk
    }

    /** The app cloud's connect/vpn/enable answer for a signed-in user: the VPN API's token pair. */
    private fun enableTokens(userToken: String): Credentials {
        val connection = URL(server.baseUrl + "connect/vpn/enable").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write(JSONObject().put("connect_source", JSONObject().put("user_token", userToken)).toString().toByteArray())
        }
        val answer = JSONObject(connection.inputStream.bufferedReader().readText())
        return Credentials(answer.getString("access_token"), answer.getString("refresh_token"))
    }

    @Test
    fun loginThenLocationsAndIp() = runBlocking {
        val service = WlService(VpnSettings)
        assertNull(service.login(enableTokens("user-1")))
        assertTrue(service.isVpnEnabled())

        val (locations, error) = service.getVirtualLocations()
        assertNull(error)
        assertTrue(locations.toString(), locations!!.contains(Location("Paris^.^fr", "Paris", "fr")))
        assertEquals(locations.size, locations.map { it.requestCode }.toSet().size)

        val (ip, ipError) = service.getIpInfo()
        assertNull(ipError)
        assertEquals(IpInfo("127.0.0.1", "fr"), ip)
    }

    /** Runs a suspending WlService call off the main thread while the main looper turns, as on a device. */
    private fun <T> offMain(call: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { call() }
        val end = System.currentTimeMillis() + 20000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue("no answer", job.isCompleted)
        return runBlocking { job.await() }
    }

    @Test
    fun connectOverWireGuardThenDisconnect() {
        ShadowVpnService.setPrepareResult(null)
        val service = WlService(VpnSettings)
        runBlocking { assertNull(service.login(enableTokens("user-2"))) }

        assertNull(offMain { service.connect(ConnectionOptions(Pair("Paris^.^fr", null))) })
        // the tunnel comes up on the VPN manager's own thread; Android creates the VPN service it asks for
        var state = VpnState.IDLE
        for (i in 0 until 100) {
            shadowOf(app).nextStartedService?.let {
                Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create()
            }
            state = offMain { service.getVpnState() }
            if (state == VpnState.CONNECTED) break
            Thread.sleep(50)
        }
        assertEquals(VpnState.CONNECTED, state)

        assertNull(offMain { service.disconnect() })
        assertEquals(VpnState.IDLE, offMain { service.getVpnState() })
    }
}
