/*
 * Answers the tunnel layer's socket-binding and per-flow decisions for a LocalVPNService. bind4
 * and bind6 attach a native socket descriptor to an underlying network that the current snapshot
 * lists as reachable. They do nothing while no snapshot is set or the snapshot sets isUseActive.
 * flow resolves the app that owns a connection and returns "Block" if its package is on the
 * blocked list. Otherwise it notifies the traffic observers in background coroutines and returns
 * "Base". setNetworkSnapshot has to be called before binding can take effect.
 */
package welvito

import android.os.Build
import android.os.ParcelFileDescriptor
import app.info.AppNameResolver
import app.filter.NetworkUtils
import blocklist.BlockedApps
import com.lantavia.epaassdk.wp.ConnectionInfo
import com.lantavia.ids.FirewallManager
import com.lantavia.ids.service.LocalVPNService
import com.lantavia.ids.service.NetworkChangeMonitor
import com.lantavia.ids.service.NetworkChangeMonitor.UnderlyingNetworks
import logging.AppLogger
import config.AppConstants
import hostport.HostPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import zenrivio.VpnLifecycleHelper
import protect.Controller
import java.io.IOException

/**
 * Implements intra's [protect.Controller]: binds sockets to reachable underlying networks
 * and decides per flow whether the owning app is blocked.
 */
class VpnController(private val vpnService: LocalVPNService) : Controller {

    /**
     * Used only on API 29 and above, to look up the owning uid of a flow from its protocol,
     * addresses and ports.
     */
    private val connectionRecorder = VpnLifecycleHelper(vpnService.applicationContext)
    /** Snapshot of the underlying networks; null until one is set. */
    private var networkSnapshot: UnderlyingNetworks? = null

    private fun isBlockedApp(connectionInfo: ConnectionInfo): Boolean {
        // The blocked list is read again on every flow, so changes apply to the next connection;
        // an empty list blocks nothing.
        val it: Iterator<String> = BlockedApps.blockedPackages().iterator()
        while (true) {
            if (!it.hasNext()) return false
            val blocked = it.next()
            // Matching is exact on the package name, so a blocked entry "com.a" does not block
            // "com.ab".
            if (blocked == connectionInfo.packageName) {
                AppLogger.info(
                    "FIREWALL",
                    "Blocked app: ${connectionInfo.packageName} -> ${connectionInfo.appName}"
                )
                return true
            }
        }
    }

    private fun forwardConnectionInfo(info: ConnectionInfo) {
        // Each call starts a new IO coroutine in a fresh scope, so flow returns without waiting.
        // The observer is fetched inside the coroutine, not at call time.
        CoroutineScope(Dispatchers.IO).launch {
            val observer = vpnService.getTrafficObserver()
            if (observer != null) {
                AppLogger.debug("Sending connection info $info")
                observer.incomingTraffic(info)
            }
        }
    }

    private fun forwardRunningAppName(dstIp: String, appName: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            // A null app name is sent as an empty string.
            vpnService.getOpenCloseTrafficObserver()?.runningAppName(dstIp, appName ?: "")
        }
    }

    override fun bind4(fid: Long) {
        // When the snapshot sets isUseActive, the socket is left unbound here.
        if (networkSnapshot?.isUseActive == true) return
        var wrapper: ParcelFileDescriptor? = null
        try {
            // A null snapshot returns before any descriptor is adopted, so finally has nothing to
            // detach.
            val activeNetworks = networkSnapshot?.getAllNetworks() ?: return
            for (netObj in activeNetworks) {
                val reachableV4 = networkSnapshot?.getIpv4Networks() ?: continue
                // Binds to the first network in getAllNetworks order that is also reachable in the
                // IPv4 list. For example, with networks [A, B] and only B reachable, the socket
                // goes to B.
                if (reachableV4.any { it.network == netObj && it.isReachable }) {
                    // adoptFd takes ownership of the descriptor. detachFd in finally gives it back
                    // without closing it, so the native side keeps its socket whether binding
                    // succeeds or throws.
                    wrapper = ParcelFileDescriptor.adoptFd(fid.toInt()) ?: return
                    netObj.bindSocket(wrapper.fileDescriptor)
                    return
                }
            }
        } catch (ioe: IOException) {
            AppLogger.error("Exception while binding(bind4) the socket for fid: $fid, ${ioe.message}, $ioe")
        } finally {
            wrapper?.detachFd()
        }
    }

    override fun bind6(fid: Long) {
        if (networkSnapshot?.isUseActive == true) return
        var wrapper: ParcelFileDescriptor? = null
        try {
            val activeNetworks = networkSnapshot?.getAllNetworks() ?: return
            for (netObj in activeNetworks) {
                val reachableV6 = networkSnapshot?.getIpv6Networks() ?: continue
                // Unlike bind4, this does not stop at the first match; every reachable IPv6
                // network is bound in turn, so the last match wins. The fd is adopted once, its
                // wrapper is reused, and it is detached in finally.
                for (entry in reachableV6) {
                    if (entry.network == netObj && entry.isReachable) {
                        wrapper = wrapper ?: ParcelFileDescriptor.adoptFd(fid.toInt()) ?: return
                        AppLogger.verbose("bind6: network is reachable via ICMP")
                        netObj.bindSocket(wrapper.fileDescriptor)
                    }
                }
            }
        } catch (ioe: IOException) {
            AppLogger.error("Exception while binding(bind6) the socket for fid: $fid, ${ioe.message}, $ioe")
        } finally {
            wrapper?.detachFd()
        }
    }

    override fun flow(
        protocol: Int,
        uid: Long,
        src: String,
        dest: String,
        realIps: String?,
        domains: String?,
        blocklists: String
    ): String {
        AppLogger.debug("flow: $uid, $src, $dest, $realIps, $domains, $blocklists")
        // Missing host or port parts fall back to "" and 0 before the uid lookup.
        val sourceLocation = HostPort(src)
        val targetLocation = HostPort(dest)

        val sourceIp = sourceLocation.host?.toString() ?: ""
        val sourcePort = sourceLocation.port ?: 0
        val targetIp = targetLocation.host?.toString() ?: ""
        val targetPort = targetLocation.port ?: 0

        // On API 29 and above, the uid argument is ignored and the owner is looked up from the
        // endpoints. Below that, the given uid is narrowed to Int.
        val resolvedUid: Int = if (Build.VERSION.SDK_INT >= 29) {
            connectionRecorder.lookupUid(
                protocol = protocol,
                srcIp = sourceIp,
                srcPort = sourcePort,
                dstIp = targetIp,
                dstPort = targetPort
            )
        } else {
            uid.toInt()
        }

        val appCtx = vpnService.applicationContext
        val appData = AppNameResolver.getInstance(appCtx).getAppData(resolvedUid, appCtx)
        // The domain is the first entry of the comma-separated domains text, so "a.com,b.com"
        // gives "a.com". A null domains value logs a warning and leaves the domain null.
        val connectionInfo = ConnectionInfo(
            appName = appData.appName,
            packageName = appData.packageName,
            uid = resolvedUid,
            ipAddress = targetIp,
            port = targetPort,
            protocol = protocol,
            domain = domains?.split(",")?.firstOrNull() ?: run { AppLogger.warn("DEBUG_TEST", "NO DOMAINS");null }
        )

        FirewallManager.getInstance().crashReporter
        val blockedInjected = isBlockedApp(connectionInfo)
        // The id appears only in the debug log lines below.
        val flowId = NetworkUtils.generateId(8)

        // A blocked flow returns before any observer is notified, so observers see only allowed
        // connections.
        return if (blockedInjected) {
            if (AppConstants.DEBUG) AppLogger.debug("flow: received rule: block, returning Ipn.Block, ${flowId.toString()}, $resolvedUid")
            // Ipn.Block
            "Block"
        } else {
            // forward the connection and its destination to the observers
            forwardConnectionInfo(connectionInfo)
            forwardRunningAppName(targetIp, connectionInfo.appName)
            AppLogger.debug("via blocked method $resolvedUid destination ip $targetIp ->APP_NAME ${connectionInfo.appName}")

            if (AppConstants.DEBUG) AppLogger.debug("flow: no proxy enabled, returning Ipn.Base, ${flowId.toString()}, $resolvedUid")
            // Ipn.Base
            return "Base"
        }
    }

    /**
     * Replaces the snapshot read by bind4 and bind6; null stops both from binding until a new
     * snapshot is set.
     */
    fun setNetworkSnapshot(snapshot: NetworkChangeMonitor.UnderlyingNetworks?) {
        this.networkSnapshot = snapshot
    }

    companion object
}
