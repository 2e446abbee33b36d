package com.lantavia.sdk.parentalcontrol.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.parentalcontrol.ParentalControlCommandHandler
import com.lantavia.epaassdk.pcaas.PCaaSCommandsDispatcher
import logging.AppLogger

/**
 * Receives the parental control SDK's start broadcast and registers its command executor, so the
 * commands the dispatcher cached until now run.
 */
class CommandsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AppLogger.d("PCaaS CommandsReceiver start command action = " + intent?.action)

        context ?: return
        intent ?: return

        if (PCaaSCommandsDispatcher.PCCAS_SDK_ACTION == intent.action) {
            ParentalControlCommandHandler.registerCommandsListener()
        }
    }
}
