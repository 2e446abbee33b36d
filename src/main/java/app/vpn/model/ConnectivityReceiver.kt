package app.vpn.model

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.events.EventBridge
import app.log.VpnLogger
import app.log.WifiInfoProvider
import com.lantavia.epaassdk.vpn.VPN
import vpn.settings.VpnSettings

/**
 * Watches network changes for the VPN: joining an open (unsecured) Wi-Fi network asks for an
 * automatic connection, unless it is the network the VPN was last disconnected on.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val ssid = WifiInfoProvider.getSsid(context)
        if (ssid.isEmpty()) {
            return
        }
        val network = WifiInfoProvider.getBssid(context) + WifiInfoProvider.findCurrentScanResult(context)?.SSID
        if (network == VpnSettings.lastSSID) {
            return
        }
        VpnLogger.log("Unsecured Wi-Fi $ssid")
        EventBridge.forwardPayload(
            VPN.EVT_CONNECTION_TRIGGER(VPN.EVT_CONNECTION_TRIGGER.AutoConnectReason.UnsecureWifi(ssid))
        )
    }
}
