package vpn.tunnel

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.notification.NotificationConfigView
import app.notification.NotificationConfiguration
import app.vpn3.VpnManagerImpl
import auth.OpenVpnAuth
import com.cyvano.vpn.module.openvpn.api.service.VPNModuleOpenVPNService
import com.cyvano.vpn.module.strongswan.api.configuration.StrongSwanConfiguration
import com.cyvano.vpn.module.strongswan.api.model.StrongSwanVpnProfile
import com.cyvano.vpn.module.strongswan.api.service.StrongSwanService
import com.cyvano.vpn.module.strongswan.api.service.VPNModuleStrongSwanVpnStateService
import com.vallazo.vpn.module.wireguard.api.connection.WireGuardConfiguration
import com.velvivia.wireguard.android.segregation.BackendVpnService
import config.ScrambleConfig
import obtatec.VpnConnectionFactory
import openvpn.VPNLaunchHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import vpn.ConnectionConfiguration
import vpn.Protocol
import vpn.profile.VpnProfile
import vpn.strongswan.VpnStateServiceConnection
import vpn.wireguard.ClientInterface
import vpn.wireguard.Peer
import java.io.File
import java.util.Base64

/**
 * VpnManagerImpl runs each tunnel connection (WireGuard, OpenVPN over UDP and over TCP with scramble, IKEv2 through
 * strongSwan) from its configuration through the stand-in tunnel to connected (state 2) and back to disconnected
 * (state 0); the tunnel's VPN service starts on the way. The test plays Android: it starts the services the code
 * starts and binds the ones it binds. com.cyvano is instrumented so that StrongSwanService's
 * System.loadLibrary("androidbridge") (charon, native) is a no-op.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cyvano"])
class TunnelConnectionsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private lateinit var manager: VpnManagerImpl

    @Before
    fun setUp() {
        ShadowVpnService.setPrepareResult(null) // the user gave the VPN consent
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as on Android: an unbind is no disconnect
        manager = VpnManagerImpl(app)
    }

    @After
    fun stopServices() {
        services.values.forEach { it.destroy() }
    }

    @Test
    fun wireGuardConnectsAndDisconnects() {
        runThrough(WireGuardConfiguration(wireGuardProfile(), notification(1), notification(2)))
        assertTrue(services.containsKey(BackendVpnService::class.java))
    }

    @Test
    fun revokedPermissionTakesTheWireGuardTunnelDownWithItsNotification() {
        manager.connect(WireGuardConfiguration(wireGuardProfile(), notification(1), notification(2)))
        awaitState(2)
        (services.getValue(BackendVpnService::class.java).get() as BackendVpnService).onRevoke()
        awaitState(0)
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(notifications).getNotification(2) != null) // the revoked notification
    }

    @Test
    fun wireGuardDisconnectsAfterAConnectWithoutConsent() {
        ShadowVpnService.setPrepareResult(Intent()) // no VPN consent: the tunnel fails to come up, its service never starts
        manager.connect(WireGuardConfiguration(wireGuardProfile(), notification(1), notification(2)))
        awaitState(1)
        manager.disconnect()
    }

    @Test
    fun openVpnConnectsOverUdpAndOverTcpWithScramble() {
        val intent = Intent(app, VPNModuleOpenVPNService::class.java).setAction("de.blinkt.openvpn.START_SERVICE")
        bindable(intent, VPNModuleOpenVPNService::class.java)
        val auth = OpenVpnAuth.UserPassword("vpn-user", "vpn-pass")

        runThrough(vpn.VpnConnectionFactory(ConnectionConfiguration("127.0.0.1", Protocol.Udp, "AES-256-GCM", 1194), auth, notification(1), notification(2)))
        assertTrue(config().contains("proto udp\n"))

        runThrough(vpn.VpnConnectionFactory(ConnectionConfiguration("127.0.0.1", Protocol.Tcp, "AES-256-GCM", 443), auth, notification(1), notification(2), ScrambleConfig("obfuscate", "word")))
        val config = config()
        assertTrue(config, config.contains("proto tcp\n") && config.contains("remote 127.0.0.1 443\n") && config.contains("scramble obfuscate word\n") && config.contains("<ca>\n"))
    }

    @Test
    fun openVpnDisconnectsAfterItsServiceDied() {
        bindable(Intent(app, VPNModuleOpenVPNService::class.java).setAction("de.blinkt.openvpn.START_SERVICE"), VPNModuleOpenVPNService::class.java)
        manager.connect(vpn.VpnConnectionFactory(ConnectionConfiguration("127.0.0.1", Protocol.Udp, "AES-256-GCM", 1194), OpenVpnAuth.UserPassword("vpn-user", "vpn-pass"), notification(1), notification(2)))
        awaitState(2)
        // Android reports the service's process gone: the connection unbinds, and a second unbind would throw, as on Android
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(ComponentName(app, VPNModuleOpenVPNService::class.java))
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        try {
            manager.disconnect()
            awaitState(0)
        } finally {
            shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(false)
        }
    }

    @Test
    fun ikev2ConnectsThroughStrongSwanAndDisconnects() {
        bindable(Intent(app, VPNModuleStrongSwanVpnStateService::class.java), VPNModuleStrongSwanVpnStateService::class.java)
        val profile = StrongSwanVpnProfile(hostName = "127.0.0.1", username = "vpn-user", password = "vpn-pass", port = 500, dns = "10.0.0.1", routes = "0.0.0.0/0")

        runThrough(StrongSwanConfiguration(profile, notification(1), notification(2)))
        assertTrue(services.containsKey(StrongSwanService::class.java))
    }

    @Test
    fun ikev2KeepsItsBindingWhenTheStateServiceComesBack() {
        bindable(Intent(app, VPNModuleStrongSwanVpnStateService::class.java), VPNModuleStrongSwanVpnStateService::class.java)
        val profile = StrongSwanVpnProfile(hostName = "127.0.0.1", username = "vpn-user", password = "vpn-pass", port = 500, dns = "10.0.0.1", routes = "0.0.0.0/0")
        manager.connect(StrongSwanConfiguration(profile, notification(1), notification(2)))
        awaitState(2)
        // Android reports the service gone and then binds it again through the same connection
        val connection = shadowOf(app).boundServiceConnections.filterIsInstance<VpnStateServiceConnection>().single()
        val name = ComponentName(app, VPNModuleStrongSwanVpnStateService::class.java)
        connection.onServiceDisconnected(name)
        connection.onServiceConnected(name, services.getValue(VPNModuleStrongSwanVpnStateService::class.java).get().onBind(Intent()))
        assertTrue(shadowOf(app).boundServiceConnections.contains(connection))
        manager.disconnect()
        awaitState(0)
    }

    private fun runThrough(factory: VpnConnectionFactory<*>) {
        manager.connect(factory)
        awaitState(2)
        manager.disconnect()
        awaitState(0)
    }

    /** Lets queued work run, starting each service the code started, until the manager reports [state]. */
    private fun awaitState(state: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            startServices()
            if (manager.currentState == state) return
            Thread.sleep(10)
        }
        assertEquals(state, manager.currentState)
    }

    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val existing = services[cls]
            if (existing == null) services[cls] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            else existing.withIntent(intent).startCommand(0, 2)
        }
    }

    /** Android's side of a bind to [cls]: the one instance of the service answers with its binder. */
    private fun bindable(intent: Intent, cls: Class<out Service>) {
        val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), controller.get().onBind(intent))
    }

    private fun wireGuardProfile() = VpnProfile(
        listOf(Peer.Builder().publicKey(key(1)).endpoint("127.0.0.1:51820").allowedIps("0.0.0.0/0").build()),
        ClientInterface.Builder().address("10.64.0.2/32").privateKey(key(2)).dns("10.64.0.1").build(),
        listOf()
    )

    private fun config(): String = File(VPNLaunchHelper.getConfigFilePath(app)).readText()

    private fun key(seed: Int): String = Base64.getEncoder().encodeToString(ByteArray(32) { (it * seed).toByte() })

    private fun notification(id: Int): NotificationConfigView =
        NotificationConfiguration.builder().setNotificationId(id).setNotification(Notification()).build()
}
