/*
 * On each received broadcast, asks the DNS repository to check for an update, but only if a
 * network is available and FirewallManager has been initialized.
 */
package com.lantavia.ids.connections

import com.lantavia.ids.FirewallManager
import app.storage.NetworkUtils as DeviceUtils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DNSUpdater : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || !DeviceUtils.isNetworkAvailable(context)) {
            return
        }
        if (FirewallManager.isInitialized()) {
            FirewallManager.getInstance().repository.checkForUpdate(context)
        }
    }

    companion object
}
