/*
 * Receives a broadcast and, when a context is supplied, registers the antitheft command listener
 * without inspecting the intent.
 */
package com.lantavia.antitheft.sdk.commands

import antitheft.handler.AntitheftCommandHandler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class CommandsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("DebugTest", "Received start command")
        if (context != null) {
            AntitheftCommandHandler.registerCommandsListener()
        }
    }
}
