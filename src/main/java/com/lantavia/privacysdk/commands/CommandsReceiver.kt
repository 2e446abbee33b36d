package com.lantavia.privacysdk.commands

import logging.AppLogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.accountprivacy.AccountPrivacyHandler
import com.lantavia.epaassdk.privacy.AccountPrivacyCommandsDispatcher

/**
 * Receives the account privacy SDK's start broadcast and registers the SDK's command executor,
 * so the commands the dispatcher cached until now run.
 */
class CommandsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AppLogger.d("AccountPrivacy CommandsReceiver start command action = " + intent?.action)

        context ?: return
        intent ?: return

        if (AccountPrivacyCommandsDispatcher.ACCOUNT_PRIVACY_SDK_ACTION == intent.action) {
            AccountPrivacyHandler.registerCommandsListener()
        }
    }
}
