package vpn.commands

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import app.events.EventBridge
import android.os.Looper
import app.vpn.VpnRepository
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.IpInfo
import com.lantavia.epaassdk.vpn.Location
import com.lantavia.epaassdk.vpn.VPN
import com.lantavia.epaassdk.vpn.VpnCommandsDispatcher
import com.lantavia.epaassdk.vpn.VpnState
import java.util.concurrent.atomic.AtomicReference
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import standin.server.StandInServer
import start.StandInCloud
import start.StandInVpnApi
import start.StartCommandTest
import start.StartCommandTest.play
import start.StartedServices
import vpn.service.WlService
import vpn.settings.VpnSettings

/**
 * configureVpn, locationsVpn, fetchIpVpn, connectVpn and disconnectVpn behind the subscription check, from VpnCommandsDispatcher
 * down to the tunnel: the VPN login enables the VPN on the app cloud (its stand-in, HTTPS) and logs in
 * on the VPN API, whose hosts point at a plain stand-in that knows the same account.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VpnConnectCommandsTest {

    companion object {
        private val vpnApi = StandInServer()

        @JvmStatic @BeforeClass fun startServer() = vpnApi.start(0)

        @JvmStatic @AfterClass fun stopServer() = vpnApi.stop()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val started = StartedServices(app)

    @Before
    fun setUp() {
        play(StartCommandTest.INITIALIZED + "\nevrovio_background_service stopService") // the VPN's configuration
        StandInCloud.start(app)
        StandInCloud.signIn(app, "user-vpn", "device-vpn")
        // the VPN API's stand-in learns the account as the app cloud hands its tokens out
        StandInVpnApi.enableTokens(vpnApi, "user-vpn")

        VpnSettings.initialize(app)
        ShadowVpnService.setPrepareResult(null)
        // a device's Wi-Fi manager lists no networks rather than none at all
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(emptyList())
        send { VPN.CMD_CURRENT_VPN_PROVIDER(it) } // the VPN start builds the engine
        StandInVpnApi.pointEngineAt(app, vpnApi)
        // and the repository follows this engine's state, as the start joins it
        val repository = CommandsHandler::class.java.getDeclaredField("vpnRepository")
            .apply { isAccessible = true }.get(CommandsHandler) as VpnRepository
        WlService.vpnStateUpdate({ repository.setVpnStateWithError(it.first, it.second) }, 2000L)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> send(make: ((EvroVioResponse<T, *>) -> Unit) -> VPN<*>): T {
        val answer = AtomicReference<EvroVioResponse<T, *>>()
        VpnCommandsDispatcher.sendCommand(make { answer.set(it) })
        val result = StandInCloud.await(answer)
        assertTrue("answer $result", result is EvroVioResponse.Success)
        return (result as EvroVioResponse.Success<T>).response
    }

    @Test
    fun configureVpnLogsInThenIsConfiguredUntilLogout() {
        send<Unit> { VPN.CMD_CONFIGURE(it as (EvroVioResponse<Unit, *>) -> Unit) }
        assertEquals(true, send<Boolean> { VPN.CMD_IS_CONFIGURED(it as (EvroVioResponse<Boolean, *>) -> Unit) })

        // the app's logout disposes the VPN side, which logs out of the VPN API
        VpnCommandsDispatcher.dispose()
        var configured = true
        for (i in 0 until 100) {
            configured = send { VPN.CMD_IS_CONFIGURED(it as (EvroVioResponse<Boolean, *>) -> Unit) }
            if (!configured) break
            Thread.sleep(50)
        }
        assertEquals(false, configured)
    }

    @Test
    fun locationsVpnAndFetchIpVpn() {
        val locations = send<List<Location>> { VPN.CMD_LOCATIONS(it as (EvroVioResponse<List<Location>, *>) -> Unit) }
        assertTrue(locations.toString(), locations.contains(Location("Paris^.^fr", "Paris", "fr")))
        assertEquals(IpInfo("127.0.0.1", "fr"), send<IpInfo> { VPN.CMD_FETCH_IP(it as (EvroVioResponse<IpInfo, *>) -> Unit) })
    }

    @Test
    fun theServerListIsFetchedAgainOnlyAfterTwelveHours() {
        val hour = 3600_000L
        VpnSettings.lastUpdateServers = System.currentTimeMillis() - 11 * hour
        val cached = VpnSettings.lastUpdateServers
        send<List<Location>> { VPN.CMD_LOCATIONS(it as (EvroVioResponse<List<Location>, *>) -> Unit) }
        assertEquals(cached, VpnSettings.lastUpdateServers)

        VpnSettings.lastUpdateServers = System.currentTimeMillis() - 13 * hour
        send<List<Location>> { VPN.CMD_LOCATIONS(it as (EvroVioResponse<List<Location>, *>) -> Unit) }
        assertTrue(VpnSettings.lastUpdateServers > System.currentTimeMillis() - hour)
    }

    @Test
    fun connectVpnThenDisconnectVpn() {
        send<Unit> { VPN.CMD_CONNECT(ConnectionOptions(Pair("Paris^.^fr", null)), it as (EvroVioResponse<Unit, *>) -> Unit) }
        // Android creates the VPN service the tunnel asks for; the state follows the engine's
        var state: VpnState? = null
        for (i in 0 until 100) {
            started.run()
            shadowOf(Looper.getMainLooper()).idle()
            state = send { VPN.CMD_GET_STATE(it as (EvroVioResponse<VpnState, *>) -> Unit) }
            if (state == VpnState.CONNECTED) break
            Thread.sleep(50)
        }
        assertEquals(VpnState.CONNECTED, state)

        send<Unit> { VPN.CMD_DISCONNECT(it as (EvroVioResponse<Unit, *>) -> Unit) }
        assertEquals(VpnState.IDLE, send { VPN.CMD_GET_STATE(it as (EvroVioResponse<VpnState, *>) -> Unit) })
    }

    @Test
    fun noAutoConnectOnTheOpenWifiTheVpnWasDisconnectedOn() {
        // an open Wi-Fi joined, as the VPN is disconnected on it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).addNetwork(ShadowNetwork.newInstance(7),
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"CafeFree\""); shadowOf(it).setBSSID("02:00:00:00:00:07") })
        val open = ScanResult().apply { SSID = "CafeFree"; BSSID = "02:00:00:00:00:07"; capabilities = "[ESS]"; level = -50 }
        wifi.setScanResults(listOf(open))
        send<Unit> { VPN.CMD_DISCONNECT(it as (EvroVioResponse<Unit, *>) -> Unit) }

        val triggers = mutableListOf<Any>()
        EventBridge.registerDelegate { if (it is VPN.EVT_CONNECTION_TRIGGER) triggers += it }
        open.level = -60 // a later scan sees the same network a little weaker
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), triggers)
    }
}
