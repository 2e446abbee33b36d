// Stand-in for the tunnel library's intra socket summaries and open/close moments.
package intra

class ICMPSummary(val id: String = "", val rx: Long = 0, val tx: Long = 0)

class TCPSocketSummary(val id: String = "", val downloadBytes: Long = 0, val uploadBytes: Long = 0, val duration: Long = 0)

class UDPSocketSummary(val id: String = "", val downloadBytes: Long = 0, val uploadBytes: Long = 0, val duration: Long = 0)

/** A TCP socket to [remoteAddr] opened or closed at [moment] (milliseconds). */
data class TCPSocketConnMoment(val remoteAddr: String, val moment: Long)

/** A UDP socket to [remoteAddr] opened or closed at [moment] (milliseconds). */
data class UDPSocketConnMoment(val remoteAddr: String, val moment: Long)
