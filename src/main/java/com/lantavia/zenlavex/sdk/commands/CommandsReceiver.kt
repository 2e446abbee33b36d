package com.lantavia.zenlavex.sdk.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.valnotro.ZenlaVexManager
import logging.AppLogger

/**
 * Scam alert's start broadcast (com.lantavia.zenlavex.sdk.SEND_COMMAND, sent by StartSDKManager):
 * registers [ZenlaVexManager]'s command listener, which takes the commands the dispatcher cached.
 */
public class CommandsReceiver : BroadcastReceiver() {
    public override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null || intent.action == null) {
            return
        }

        AppLogger.log("ZenlaVex CommandsReceiver start command action = " + intent.action)
        when (intent.action) {
            "com.lantavia.zenlavex.sdk.SEND_COMMAND" -> {
                ZenlaVexManager().registerCommands()
            }
        }
    }
}
