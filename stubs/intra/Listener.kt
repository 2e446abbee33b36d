// Stand-in for the tunnel library's intra.Listener: the tunnel reports DNS transactions and socket open/close to it.
package intra

import dnsx.Summary

interface Listener {
    fun onICMPClosed(icmpSummary: ICMPSummary?)

    fun onQuery(url: String?, id: Long, uid: String?): String

    fun onResponse(summary: Summary)

    fun onTCPSocketClosed(tcpSocketSummary: TCPSocketSummary?, tcpSocketConnMoment: TCPSocketConnMoment)

    fun onTCPSocketOpened(tcpSocketConnMoment: TCPSocketConnMoment)

    fun onUDPSocketClosed(udpSocketSummary: UDPSocketSummary?, udpSocketConnMomentum: UDPSocketConnMoment)

    fun onUDPSocketOpened(udpSocketConnMomentum: UDPSocketConnMoment)
}
