package app.killswitch

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import app.notification.binding.ServiceBinding
import app.notification.factory.ServiceBindingFactory
import app.notification.model.ServiceNotification
import com.velvivia.killswitch.module.data.gateway.services.KillSwitchService
import com.velvivia.killswitch.module.data.gateway.services.NetworkMonitorService
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import vpn.service.WlService
import java.util.concurrent.TimeUnit

/**
 * The kill switch as WlService drives it, built by KillSwitchModule through KillSwitchComponent:
 * toggling it on starts the network monitor service, its state reads on, stopping it stops the
 * blocking tunnel; the network monitor service follows the network events while started and the
 * events set the kill switch's state.
 */
@RunWith(RobolectricTestRunner::class)
class KillSwitchTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private val notification = ServiceNotification(
        7, Notification.Builder(app, "kill_switch").setSmallIcon(android.R.drawable.ic_lock_lock).build()
    )

    @Before
    fun setUp() {
        // The system has the app's VPN permission (VpnService.prepare answers no intent to show).
        ShadowVpnService.setPrepareResult(null)
        WlService.killSwitchModule = KillSwitchModule.create(app, {}, ServiceBindingFactory {
            object : ServiceBinding {
                override fun killSwitchNotification() = flowOf(notification)
                override fun networkMonitorNotification() = flowOf(notification)
            }
        })
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedService

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun startReadAndStopTheKillSwitch() = runBlocking {
        assertEquals(false, WlService.getKillSwitchState())

        // No stored permission yet: the first toggle is denied, the permission is asked and stored, the retry starts it.
        assertNull(WlService.toggleKillSwitch())
        val monitor = nextStarted()!!
        assertEquals(NetworkMonitorService::class.java.name, monitor.component!!.className)
        assertEquals("START_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION", monitor.action)
        assertEquals(true, WlService.getKillSwitchState())
        assertNull(WlService.awaitKillSwitchState(true))

        assertNull(WlService.stopKillSwitch())
        val tunnel = nextStarted()!!
        assertEquals(KillSwitchService::class.java.name, tunnel.component!!.className)
        assertEquals("STOP_KILL_SWITCH_SERVICE_ACTION", tunnel.action)

        // Toggled again, it turns off: the network monitor is stopped.
        assertNull(WlService.toggleKillSwitch())
        assertEquals("STOP_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION", nextStarted()!!.action)
        assertEquals(false, WlService.getKillSwitchState())
    }

    @Test
    fun networkMonitorServiceStartsAndStops() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val controller = Robolectric.buildService(
            NetworkMonitorService::class.java, Intent("START_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION")
        ).create().startCommand(0, 1)
        idle()
        val service = controller.get()
        assertNotNull(service.killSwitchManager)
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        // It follows the VPN network and the active network.
        assertEquals(2, shadowOf(connectivity).networkCallbacks.size)

        controller.withIntent(Intent("STOP_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION")).startCommand(0, 2)
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0, shadowOf(connectivity).networkCallbacks.size)
        assertEquals("STOP_KILL_SWITCH_SERVICE_ACTION", nextStarted()!!.action)
    }

    /**
     * The rule: the kill switch's own tunnel (10.0.0.2) or a network without VPN turns it on (and starts the
     * tunnel), another VPN makes it unavailable, a lost VPN turns it off (12 s after its own tunnel went, unless a
     * VPN came back).
     */
    @Test
    fun networkEventsSetTheKillSwitchState() = runBlocking {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        Robolectric.buildService(NetworkMonitorService::class.java, Intent("START_KILL_SWITCH_NETWORK_MONITOR_SERVICE_ACTION"))
            .create().startCommand(0, 1)
        idle()
        val callbacks = shadowOf(connectivity).networkCallbacks
        val vpn = callbacks.first { it.javaClass.simpleName == "VpnNetworkCallback" }
        val noVpn = callbacks.first { it.javaClass.simpleName == "NoVpnNetworkCallback" }
        val vpnNetwork = ShadowNetwork.newInstance(100)
        fun link(address: String) = LinkProperties().apply { addLinkAddress(LinkAddress(address)) }
        while (nextStarted() != null) Unit

        vpn.onAvailable(vpnNetwork)
        vpn.onLinkPropertiesChanged(vpnNetwork, link("10.0.0.2/32"))
        idle()
        assertEquals(true, WlService.getKillSwitchState())
        assertEquals("START_KILL_SWITCH_SERVICE_ACTION", nextStarted()!!.action)

        vpn.onLost(vpnNetwork)
        idle()
        assertEquals(true, WlService.getKillSwitchState())
        shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS)
        assertEquals(false, WlService.getKillSwitchState())

        vpn.onAvailable(vpnNetwork)
        vpn.onLinkPropertiesChanged(vpnNetwork, link("10.8.0.5/24"))
        idle()
        assertNull(WlService.getKillSwitchState())

        noVpn.onAvailable(connectivity.activeNetwork!!)
        idle()
        assertEquals(true, WlService.getKillSwitchState())
        assertEquals("START_KILL_SWITCH_SERVICE_ACTION", nextStarted()!!.action)

        vpn.onLost(vpnNetwork)
        idle()
        assertEquals(false, WlService.getKillSwitchState())
    }
}
