/*
 * Tracks whether a Wi-Fi network with internet capability is available and publishes it as a
 * StateFlow of WifiConnection. On first getInstance, the constructor registers a network request
 * whose callback replaces the state on each availability or loss event. Callers read the latest
 * value and observe changes through getConnectionState, and all callers share the single instance.
 */
package app.network.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.connect.LoginManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton that manages the current wifi connection state.
 */
class ConnectionStatusManager private constructor(context: Context) {

    data class WifiConnection(
        val wifiOn: Boolean,
        val bssid: String
    ) {
        /**
         * Any BSSID equal to the sentinel 02:00:00:00:00:00 counts as unknown; the state starts
         * with this value and falls back to it.
         */
        fun hasKnownBssid(): Boolean {
            return bssid != "02:00:00:00:00:00"
        }
    }

    /**
     * Starts as Wi-Fi off with the sentinel BSSID until the callback first fires.
     */
    private val wifiState = MutableStateFlow(WifiConnection(false, "02:00:00:00:00:00"))

    private val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(
            NetworkCapabilities.TRANSPORT_WIFI
        ).build()

    private val connectivityManager = ContextCompat.getSystemService(
        context, ConnectivityManager::class.java
    ) as ConnectivityManager
    private val wifiManager = context.applicationContext
        .getSystemService(Context.WIFI_SERVICE) as WifiManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            run {
                // If connectionInfo.bssid is null, the sentinel is used, so hasKnownBssid returns
                // false even though Wi-Fi is reported on.
                val bssid = wifiManager.connectionInfo.bssid ?: "02:00:00:00:00:00"
                wifiState.value = WifiConnection(true, bssid)
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            run {
                wifiState.value = WifiConnection(false, "02:00:00:00:00:00")
            }
        }
    }

    init {
        try {
            // If registration throws SecurityException, it is only logged and the state never
            // leaves its initial value.
            connectivityManager.requestNetwork(networkRequest, networkCallback)
        } catch (se: SecurityException) {
            LoginManager.getInstance().authState?.log("Security exception could not start connectivity manager for Android: ${Build.VERSION.SDK_INT}")
        }
    }

    fun getConnectionState(): StateFlow<WifiConnection> {
        return wifiState
    }

    companion object {
        @Volatile
        private var instance: ConnectionStatusManager? = null

        /**
         * The volatile read skips the lock once the instance exists, and the second check inside
         * the lock stops two threads from each building one. The context passed on later calls is
         * ignored.
         */
        fun getInstance(context: Context): ConnectionStatusManager {
            return instance ?: synchronized(this) {
                instance ?: ConnectionStatusManager(context).also { instance = it }
            }
        }
    }
}
