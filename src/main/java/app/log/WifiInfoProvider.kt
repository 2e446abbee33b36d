/*
 * Returns the BSSID or SSID of the current Wi-Fi connection only when coarse location permission
 * is granted, a Wi-Fi network is connected, and the matching scan result is open. Every other case
 * yields an empty string. Both getters check permission and connectivity, find the scan entry that
 * matches the connection, and look for encryption markers in its capability text.
 */
package app.log

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat

object WifiInfoProvider {
    @SuppressLint("MissingPermission")
    fun findCurrentScanResult(context: Context): ScanResult? {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).apply {
            // The scan request is asynchronous and is not awaited, so scanResults may still hold
            // an earlier scan.
            startScan()
            val wifiInfo = connectionInfo ?: return null

            return scanResults.find { scanResult ->
                val scanBssid = scanResult.BSSID ?: ""
                val wifiBssid = wifiInfo.bssid ?: ""
                // The connection reports its SSID wrapped in quotes while scan results carry it
                // bare, so the quotes are stripped before comparing.
                val ssid = wifiInfo.ssid.replace("\"", "")

                scanBssid == wifiBssid && scanResult.SSID == ssid
            }
        }
    }

    private fun isWifiWired(ctx: Context?): Boolean {
        if (ctx == null) {
            return false
        }

        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networks = connectivityManager.allNetworks

        // True only if some network is a connected Wi-Fi network; a null network array gives
        // false.
        return networks?.any { network ->
            val networkInfo = connectivityManager.getNetworkInfo(network)
            networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected
        } ?: false
    }

    private fun isSecured(res: ScanResult): Boolean {
        val encryptionTypes = arrayOf("WPA", "WPA2", "EAP", "PSK", "TKIP", "CCMP")

        for (type in encryptionTypes) {
            // Any listed marker inside the capability text, such as "[WPA2-PSK-CCMP]", marks the
            // network as secured.
            if (res.capabilities.contains(type)) {
                return true
            }
        }

        return false
    }

    fun getBssid(ctx: Context): String {
        if (ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_DENIED
        ) {
            return ""
        }
        if (!isWifiWired(ctx)) {
            return ""
        }

        val scanResult = findCurrentScanResult(ctx)

        if (scanResult != null) {
            val securedWifi = isSecured(scanResult)

            // Only open networks give their identifier; secured or unmatched networks fall through
            // to an empty string.
            if (!securedWifi) {
                return scanResult.BSSID ?: ""
            }
        }

        return ""
    }

    fun getSsid(ctx: Context): String {
        if (ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_DENIED
        ) {
            return ""
        }
        if (!isWifiWired(ctx)) {
            return ""
        }

        val scanResult = findCurrentScanResult(ctx)

        if (scanResult != null) {
            val securedWifi = isSecured(scanResult)

            if (!securedWifi) {
                return scanResult.SSID ?: ""
            }
        }

        return ""
    }
}
