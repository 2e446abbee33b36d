/*
 * Reacts to boot-completed and package-replaced broadcasts by asking FentaRelManager to auto-start
 * the tunnel when needed; every other action is logged and ignored.
 */
package com.lantavia.ids

import logging.AppLogger
import app.core.VpnStateStore
import fentarel.FentaRelManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AutoStarter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast is dropped, without logging, until FirewallManager.initialize has run in
        // this process.
        if (!FirewallManager.isInitialized()) {
            return
        }

        AppLogger.log(
            "LOG_GEO: Received " + intent.action + " and lastState = " + VpnStateStore.getInstance(context).isVpnEnabled()
        )

        val action = intent.action
        if (action == null) {
            return
        }
        when (action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> FentaRelManager.autoStartTunnelIfNecessary()
            else -> Unit
        }
    }
}
