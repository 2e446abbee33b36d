// Stand-in for the tunnel library's "host:port" parser (IPv6 hosts in brackets).
package hostport

import java.net.InetAddress

class HostPort(hostPort: String) {
    val host: InetAddress?
    val port: Int?

    init {
        val sep = hostPort.lastIndexOf(':')
        val hostText = (if (sep >= 0) hostPort.substring(0, sep) else hostPort).removePrefix("[").removeSuffix("]")
        host = try {
            if (hostText.isEmpty()) null else InetAddress.getByName(hostText)
        } catch (e: Exception) {
            null
        }
        port = if (sep >= 0) hostPort.substring(sep + 1).toIntOrNull() else null
    }
}
