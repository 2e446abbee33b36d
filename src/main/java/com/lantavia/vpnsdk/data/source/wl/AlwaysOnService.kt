/*
 * A VpnService whose start commands invoke a callback that other code stores through the
 * companion.
 */
package com.lantavia.vpnsdk.data.source.wl

import android.content.Intent
import android.net.VpnService
import app.log.VpnLogger

class AlwaysOnService : VpnService() {

    companion object {

        /**
         * Shared by all instances through the companion; while it is null, start commands only
         * log, and passing null to setTrigger clears it.
         */
        private var trigger: (() -> Unit)? = null

        fun setTrigger(callback: (() -> Unit)?) {
            trigger = callback
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        VpnLogger.logWarning("Received AlwaysOn start command, trigger null=${trigger == null}")

        // Explicit intents whose component names this app's package stop here and never run the
        // trigger.
        if (intent != null &&
            intent.component != null &&
            intent.component!!.packageName == packageName) {

            // Don't propagate the trigger
            return START_NOT_STICKY
        }

        trigger?.invoke()

        // Both paths return START_NOT_STICKY, so the system does not restart the service on its
        // own after killing it.
        return START_NOT_STICKY
    }
}
