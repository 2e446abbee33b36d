/*
 * Any broadcast that arrives with both a context and an intent initializes VpnSettings and then
 * registers the commands listener. The intent's action and extras are never read, and a null
 * context or intent only logs.
 */
package com.lantavia.vpnsdk.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import vpn.commands.CommandsHandler
import app.log.VpnLogger
import vpn.settings.VpnSettings

internal class CommandsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        VpnLogger.logError("VPN received Intent")
        if (context != null && intent != null) {
            VpnSettings.initialize(context)
            CommandsHandler.registerCommandsListener()
            VpnLogger.logWarning("Vpn registered commands listener")
        }
    }
}
