package app.log

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lantavia.epaassdk.core.EvroVioProvider

/**
 * Whether the device's active network is Wi-Fi. [source] names the caller's feature state; the
 * answer depends only on the network.
 */
fun isWifiConnected(@Suppress("UNUSED_PARAMETER") source: Any?): Boolean {
    val context = EvroVioProvider.getContext() ?: return false
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
}
