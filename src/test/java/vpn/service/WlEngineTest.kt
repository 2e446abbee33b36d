package vpn.service

import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import com.cyvano.vpn.module.openvpn.api.service.VPNModuleOpenVPNService
import com.cyvano.vpn.module.strongswan.api.service.VPNModuleStrongSwanVpnStateService
import com.lantavia.epaassdk.core.EvroVioConfig
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.vpn.ConnectionOptions
import com.lantavia.epaassdk.vpn.Protocol
import com.lantavia.epaassdk.vpn.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import standin.server.StandInServer
import start.StandInVpnApi
import start.StartedServices
import vpn.settings.VpnSettings

/**
 * The VPN engine as the VPN start builds it (WlService.initialize: VpnSdk, its Dagger graph), on the
 * stand-in VPN API, logged in with the tokens the app cloud's enable call hands out: the protocol routing
 * of a connect (WireGuard's single hop runs from the dispatcher in vpn.commands.VpnConnectCommandsTest).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(instrumentedPackages = ["com.cyvano"]) // StrongSwanService's System.loadLibrary (charon, native) is a no-op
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
        StandInVpnApi.pointEngineAt(app, server)
    }

    /**
     * Runs a suspending WlService call off the main thread while Android plays its part: the main
     * looper turns and each service the app asks to start is created.
     */
    private fun <T> offMain(call: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { call() }
        val end = System.currentTimeMillis() + 20000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            started.run()
            Thread.sleep(20)
        }
        assertTrue("no answer", job.isCompleted)
        return runBlocking { job.await() }
    }

    private val started = StartedServices(app)

    /** Android's side of a bind to [cls]: the one instance of the service answers with its binder. */
    private fun bindable(intent: Intent, cls: Class<out Service>) {
        val controller = started.services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), controller.get().onBind(intent))
    }

    /**
     * Polls the VPN state until it reads [wanted] three times in a row: the tunnel comes up and goes down on its own
     * threads and may still report (strongSwan reports its connected state once more when told to disconnect).
     */
    private fun awaitState(service: WlService, wanted: VpnState): VpnState {
        var state = VpnState.IDLE
        var steady = 0
        for (i in 0 until 100) {
            state = offMain { service.getVpnState() }
            steady = if (state == wanted) steady + 1 else 0
            if (steady == 3) break
            Thread.sleep(50)
        }
        return state
    }

    /**
     * Each protocol's config reaches its own interactor and tunnel, which comes up; a second city key makes the
     * connect multihop (WireGuard, OpenVPN).
     */
    @Test
    fun connectOverEachProtocolThenDisconnect() {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as on Android: an unbind is no disconnect
        bindable(Intent(app, VPNModuleOpenVPNService::class.java).setAction("de.blinkt.openvpn.START_SERVICE"), VPNModuleOpenVPNService::class.java)
        bindable(Intent(app, VPNModuleStrongSwanVpnStateService::class.java), VPNModuleStrongSwanVpnStateService::class.java)
        val service = WlService(VpnSettings)
        runBlocking { assertNull(service.login(StandInVpnApi.enableTokens(server, "user-3"))) }

        for (options in listOf(
            ConnectionOptions(Pair("Paris^.^fr", null), Protocol.OpenVPN_UDP),
            ConnectionOptions(Pair("Paris^.^fr", null), Protocol.OpenVPN_TCP),
            ConnectionOptions(Pair("Paris^.^fr", null), Protocol.IKEv2),
            ConnectionOptions(Pair("Paris^.^fr", "Frankfurt^.^de"), Protocol.Wireguard),
            ConnectionOptions(Pair("Paris^.^fr", "Frankfurt^.^de"), Protocol.OpenVPN_UDP),
        )) {
            assertNull(options.toString(), offMain { service.connect(options) })
            assertEquals(options.toString(), VpnState.CONNECTED, awaitState(service, VpnState.CONNECTED))
            assertNull(offMain { service.disconnect() })
            assertEquals(VpnState.IDLE, awaitState(service, VpnState.IDLE))
        }
    }
}
