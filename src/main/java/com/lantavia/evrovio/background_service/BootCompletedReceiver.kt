package com.lantavia.evrovio.background_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the background service once the device has booted: the service's boot start rebuilds
 * its last start from the app without a Flutter engine.
 */
class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        context.startService(
            Intent(context, EvrovioSdkBackgroundService::class.java)
                .setAction("ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED")
        )
    }
}
