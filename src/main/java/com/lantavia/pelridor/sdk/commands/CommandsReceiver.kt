/*
 * Logs every received action, then registers a new PelriDor command listener only for the
 * SEND_COMMAND action.
 */
package com.lantavia.pelridor.sdk.commands

import logging.AppLogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.anomaly.PelriDorCommandHandler

class CommandsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AppLogger.d("PelriDor CommandsReceiver start command action = " + intent?.action)

        // A null context or intent ends handling right after the log line.
        context?: return
        intent?: return

        if ("com.lantavia.pelridor.sdk.SEND_COMMAND" == intent.action) {
            PelriDorCommandHandler().registerListener()
        }
    }

}
