package vpn.gateway

import android.app.Application
import android.content.Context
import android.os.Looper
import app.vpn.config.VpnState2
import app.vpn3.VpnConnection
import app.vpn3.VpnEventDispatcher
import app.vpn3.VpnManagerImpl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.ConnectivityMonitor
import network.VpnOptions
import obtatec.VpnConnectionFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * VpnManagerImpl runs one connection at a time: a connect while another connection is up asks it to
 * disconnect and starts the new one once the first reports idle; the states the connections report
 * reach ModuleExternalVpnStateGateway as VpnState2.
 */
@RunWith(RobolectricTestRunner::class)
class VpnManagerStateTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * A tunnel that reports connected on connect; asked to disconnect, it reports idle later (as the protocol
     * connections do once their service stops), here when the test calls [stopped].
     */
    private class Tunnel(private val events: VpnEventDispatcher, val options: VpnOptions) : VpnConnection {
        val connected = CountDownLatch(1)
        @Volatile private var state = 0
        override fun connect() {
            state = 2
            events.notifyStatsChanged(2, R.string.vpn_state_starting)
            connected.countDown()
        }
        override fun disconnect() {
            state = 3
        }
        fun stopped() {
            state = 0
            events.notifyStatsChanged(0, R.string.vpn_state_disconnected)
        }
        override fun getCurrentState() = state
    }

    private val made = mutableListOf<Tunnel>()
    private val factory = VpnConnectionFactory<Tunnel> { _: Context, events, options -> Tunnel(events, options).also { made += it } }

    @Test
    fun secondConnectWaitsForTheFirstToDisconnect() {
        val manager = VpnManagerImpl(app)
        val gateway = ModuleExternalVpnStateGateway(manager, app)

        manager.connect(factory)
        assertTrue(made[0].connected.await(5, TimeUnit.SECONDS))
        assertEquals(ConnectivityMonitor.NETWORK_AVAILABLE, made[0].options.networkState)
        shadowOf(Looper.getMainLooper()).idle()
        val connected = gateway.vpnStateNow()
        assertTrue(connected is VpnState2.Connected)
        assertEquals(app.getString(R.string.vpn_state_starting), connected.detail)

        manager.connect(factory)
        assertEquals(1, made.size)
        assertEquals(3, manager.currentState)
        made[0].stopped()
        assertEquals(2, made.size)
        assertTrue(made[1].connected.await(5, TimeUnit.SECONDS))
        assertEquals(2, manager.currentState)
    }

    private fun ModuleExternalVpnStateGateway.vpnStateNow(): VpnState2 =
        runBlocking { getVpnState().first() }
}
