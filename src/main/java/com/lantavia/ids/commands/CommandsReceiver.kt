/*
 * Listens for the SEND_COMMAND broadcast and, when it arrives with a context, registers the
 * FentaRel commands listener.
 */
package com.lantavia.ids.commands

import logging.AppLogger
import fentarel.FentaRelManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CommandsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        AppLogger.log(
            "WP CommandsReceiver start command action=" + intent?.action
        )
        // A non-null context and an exact action match are both needed; any other case falls to
        // the log branch.
        if (context != null && intent?.action == ("com.lantavia.ids.SEND_COMMAND")) {
            FentaRelManager.registerCommandsListener()
        } else {
            AppLogger.log(
                "WP CommandsReceiver context is null"
            )
        }
    }
}
