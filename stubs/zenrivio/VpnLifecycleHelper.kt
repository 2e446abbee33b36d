// Stand-in for the tunnel library's connection tracker (zenrivio.VpnLifecycleHelper): finds the uid that owns a
// connection by its 5-tuple through ConnectivityManager.getConnectionOwnerUid (API 29+).
package zenrivio

import android.content.Context
import android.net.ConnectivityManager
import android.os.Process
import java.net.InetSocketAddress

class VpnLifecycleHelper(context: Context) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    /** The owning uid, or [Process.INVALID_UID] when it cannot be found. */
    fun lookupUid(protocol: Int, srcIp: String, srcPort: Int, dstIp: String, dstPort: Int): Int {
        return try {
            connectivityManager?.getConnectionOwnerUid(
                protocol,
                InetSocketAddress(srcIp, srcPort),
                InetSocketAddress(dstIp, dstPort)
            ) ?: Process.INVALID_UID
        } catch (e: Exception) {
            Process.INVALID_UID
        }
    }
}
