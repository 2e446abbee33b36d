/*
 * For any broadcast with an action, reads whether the tunnel was last connected and, if so,
 * dispatches an auto-connect trigger carrying that action. After a package replacement with no
 * provider and no connected flag, it instead checks a stored preference. When that preference is
 * true, it clears the preference and reconnects through VpnReconnector after a one-second delay.
 */
package com.lantavia.vpnsdk.models

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lantavia.epaassdk.vpn.VPN
import app.events.EventBridge
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.VpnLogger
import reconnection.VpnReconnector
import vpn.settings.VpnSettings

internal class AutoStarter : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        val action = intent.action ?: return

        // VpnSettings throws UninitializedPropertyAccessException until it is initialized, so on
        // that error it is initialized here and the value is read again.
        val shouldReconnect = try {
            VpnSettings.lastTunnelStateConnected
        } catch (ex: UninitializedPropertyAccessException) {
            VpnSettings.initialize(context)
            VpnSettings.lastTunnelStateConnected
        }

        VpnLogger.logWarning("received AutoStarter action=$action & shouldReconnect=$shouldReconnect")

        // Example: after an app update with vpnProvider null and shouldReconnect false, a true
        // preference is removed before the coroutine starts, so a repeated broadcast does not
        // reconnect a second time.
        if ((intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) && 
            (VpnSettings.vpnProvider == null) && 
            !shouldReconnect) {

            // load last state from SharedPrefs
            if (context.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE).getBoolean(
                    "PREF_LAST_TUNNEL_STATE",
                    false)) {

                // clear persistence after use
                context.getSharedPreferences("vpn_settings", Context.MODE_PRIVATE).edit()
                    .remove("PREF_LAST_TUNNEL_STATE").apply()
                
                // The coroutine is not tied to the receiver, so onReceive returns before the
                // reset, the 1000 ms delay and the reconnect run.
                GlobalScope.launch {

                    VpnReconnector.reset()

                    delay(1000)

                    with (VpnReconnector(VpnSettings)) {
                        reconnect()
                    }
                }

            }
        }

        // The package-replaced path above requires shouldReconnect to be false, so once it has
        // run, no trigger is dispatched.
        if (!shouldReconnect) return

        EventBridge.dispatchEvent(
            VPN.EVT_CONNECTION_TRIGGER(
                VPN.EVT_CONNECTION_TRIGGER.AutoConnectReason.AutoStarter(
                    action
                )
            )
        )
    }
}
