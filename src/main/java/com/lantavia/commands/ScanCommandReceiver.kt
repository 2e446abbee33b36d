/*
 * Calls CommandsHandler.registerCommandsListener only for a broadcast that has a non-null context
 * and carries the antimalware SEND_COMMAND action. Every other broadcast is dropped.
 */
package com.lantavia.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.commands.CommandsHandler

internal class ScanCommandReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent makes intent?.action null, which differs from the expected string, so the
        // method returns.
        if (context == null || intent?.action != "com.lantavia.antimalware.sdk.SEND_COMMAND") return

        CommandsHandler.registerCommandsListener()
    }
}
