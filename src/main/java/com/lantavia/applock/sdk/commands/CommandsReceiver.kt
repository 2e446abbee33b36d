/*
 * Handles the applock SEND_COMMAND broadcast by creating a new AppLockCommandHandler and calling
 * register on it. Any other action, and any call with a null context or intent, does nothing.
 */
package com.lantavia.applock.sdk.commands

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.applock2.AppLockCommandHandler
import logging.AppLogger

internal class CommandsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Logging runs before the null check, so a null intent is logged with the action shown as
        // null.
        AppLogger.debug("AppLock CommandsReceiver start command action=" + intent?.action)

        if (context == null || intent == null) {
            return
        }

        when (intent.action) {
            "com.lantavia.applock.sdk.SEND_COMMAND" -> {
                AppLockCommandHandler().register()
            }
        }
    }
}
