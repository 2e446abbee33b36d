/*
 * Reacts to the belbedex SEND_COMMAND broadcast by calling registerListener on a newly created
 * BelbeDexHandler. Every other action is ignored.
 */
package com.lantavia.belbedex.sdk.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import belbedex.BelbeDexHandler
import logging.AppLogger

public class CommandsReceiver : BroadcastReceiver() {
    public override fun onReceive(context: Context?, intent: Intent?) {
        // The method returns before logging, so a broadcast with a null context, intent or action
        // leaves no log line.
        if (context == null || intent == null || intent.action == null) {
            return
        }

        AppLogger.log("BelbeDex CommandsReceiver start command action = " + intent.action)
        when (intent.action) {
            "com.lantavia.belbedex.sdk.SEND_COMMAND" -> {
                BelbeDexHandler().registerListener()
            }
        }
    }
}
