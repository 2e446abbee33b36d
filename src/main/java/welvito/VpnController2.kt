package welvito

import com.lantavia.epaassdk.wp.IOpenCloseTrafficObserver
import com.lantavia.ids.service.LocalVPNService
import com.lantavia.ids.service.NetworkChangeMonitor
import doh.Doh
import intra.Tunnel
import logging.AppLogger

/**
 * The tunnel adapter [LocalVPNService] creates for each start: it establishes the VPN interface,
 * installs the DNS cache, block-event and whitelist callbacks, and connects the tunnel with the
 * per-socket [VpnController] and the [TrafficEventListener].
 */
class VpnController2 private constructor(private val vpnService: LocalVPNService) {

    private val listener = TrafficEventListener(vpnService)
    private val socketController = VpnController(vpnService)
    private var tunnel: Tunnel? = null

    private val networkHandler = object : NetworkChangeMonitor.NetworkListener {
        override fun onNetworksChanged(networks: NetworkChangeMonitor.UnderlyingNetworks?) {
            socketController.setNetworkSnapshot(networks)
            vpnService.setUnderlyingNetworks(networks?.allNet?.toTypedArray())
        }

        override fun onNetworksLost() {
            socketController.setNetworkSnapshot(null)
            vpnService.setUnderlyingNetworks(null)
        }
    }

    fun getNetworkHandler(): NetworkChangeMonitor.NetworkListener = networkHandler

    fun setOpenCloseTrafficObserver(observer: IOpenCloseTrafficObserver?) {
        listener.setObserver(observer)
    }

    @Synchronized
    fun start(dnsMode: Long, firewallMode: Long) {
        if (tunnel != null) return
        val tun = vpnService.buildVpn().setSession("DNS").establish()
        if (tun == null) {
            AppLogger.warn("VPN interface could not be established (no consent)")
            return
        }
        vpnService.setVpnInterface(tun)
        Doh.setMethods(DnsResultCache())
        Doh.setEventsHandler(DohBlockEventHandler())
        Doh.setWhitelistManager(WhitelistManagerImpl())
        tunnel = Tunnel.connect(tun.fd, listener, socketController, dnsMode, firewallMode)
        AppLogger.info("Tunnel started, dnsMode=$dnsMode firewallMode=$firewallMode")
    }

    @Synchronized
    fun refresh(dnsMode: Long, firewallMode: Long, ptMode: Long) {
        tunnel?.setTunMode(dnsMode, firewallMode, ptMode)
    }

    @Synchronized
    fun stop() {
        tunnel?.disconnect()
        tunnel = null
    }

    fun isWorking(): Boolean = tunnel?.isConnected == true

    companion object {
        @JvmStatic
        fun create(vpnService: LocalVPNService): VpnController2 = VpnController2(vpnService)
    }
}
