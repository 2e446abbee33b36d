/*
 * Receives DNS transaction and socket events from the tunnel layer and forwards them into the app.
 * Each DNS response is reduced to a TransactionStatus plus server address and recorded on the VPN
 * service. TCP and UDP open and close events are logged, and their remote address and moment are
 * passed to the observer. Until setObserver is called with a non-null value, socket events are
 * only logged. With a null service, responses are dropped.
 */
package welvito

import logging.AppLogger
import com.lantavia.epaassdk.wp.IOpenCloseTrafficObserver
import com.lantavia.ids.service.LocalVPNService
import dnsx.Summary
import intra.ICMPSummary
import intra.Listener
import intra.TCPSocketConnMoment
import intra.TCPSocketSummary
import intra.UDPSocketConnMoment
import intra.UDPSocketSummary
import transaction.TransactionStatus

/**
 * Listener for DNS transactions and socket open/close events; the open/close
 * observer is set via setObserver(...) after construction.
 */
class TrafficEventListener(private var vpnService: LocalVPNService?) : Listener {

    /** Settable sink for raw open/close socket connection events. */
    private var observer: IOpenCloseTrafficObserver? = null

    /**
     * Replaces any earlier observer; passing null stops forwarding of socket events.
     */
    fun setObserver(openCloseObserver: IOpenCloseTrafficObserver?) {
        this.observer = openCloseObserver
    }

    /** Translate the numeric transaction status code into the typed [TransactionStatus] enum. */
    private fun toTrafficStatus(status: Long): TransactionStatus {
        // Codes 0 to 5 each map to their own status. Any other value, such as 7 or -1, becomes
        // INTERNAL_ERROR.
        return when (status) {
            1L -> TransactionStatus.COMPLETE
            0L -> TransactionStatus.START
            2L -> TransactionStatus.SEND_FAIL
            5L -> TransactionStatus.BAD_RESPONSE
            3L -> TransactionStatus.NO_RESPONSE
            4L -> TransactionStatus.BAD_QUERY
            else -> TransactionStatus.INTERNAL_ERROR
        }
    }

    /**
     * ICMP close events are accepted and ignored.
     */
    override fun onICMPClosed(icmpSummary: ICMPSummary?) = Unit

    /**
     * Returns the same fixed string for every query; url, id and uid are not read.
     */
    override fun onQuery(url: String?, id: Long, uid: String?): String {
        return "Preferred"
    }

    override fun onResponse(summary: Summary) {
        vpnService?.let { service ->
            val trafficStatus = toTrafficStatus(summary.status)
            val serverAddr = summary.server
            service.recordTransaction(trafficStatus, serverAddr)
        }
    }

    /**
     * The summary argument is unused; only the moment's remote address and moment value reach the
     * observer.
     */
    override fun onTCPSocketClosed(tcpSocketSummary: TCPSocketSummary?, tcpSocketConnMoment: TCPSocketConnMoment) {
        AppLogger.debug("TCP close -> $tcpSocketConnMoment")
        observer?.connectionClosed(
            tcpSocketConnMoment.remoteAddr,
            tcpSocketConnMoment.moment
        )
    }

    override fun onTCPSocketOpened(tcpSocketConnMoment: TCPSocketConnMoment) {
        AppLogger.debug("TCP open -> $tcpSocketConnMoment")
        observer?.connectionOpen(
            tcpSocketConnMoment.remoteAddr,
            tcpSocketConnMoment.moment
        )
    }

    /**
     * Handled like the TCP path. The observer receives the same two arguments for TCP and UDP, so
     * it cannot tell the protocols apart from them.
     */
    override fun onUDPSocketClosed(udpSocketSummary: UDPSocketSummary?, udpSocketConnMomentum: UDPSocketConnMoment) {
        AppLogger.debug("UDP close -> $udpSocketConnMomentum")
        observer?.connectionClosed(
            udpSocketConnMomentum.remoteAddr,
            udpSocketConnMomentum.moment
        )
    }

    override fun onUDPSocketOpened(udpSocketConnMomentum: UDPSocketConnMoment) {
        AppLogger.debug("UDP open -> $udpSocketConnMomentum")
        observer?.connectionOpen(
            udpSocketConnMomentum.remoteAddr,
            udpSocketConnMomentum.moment
        )
    }
}
