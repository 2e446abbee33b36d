/*
 * Starts a feature by broadcasting an intent for its action to this app's own package, at most
 * once per action. It returns true if the action was already started or the broadcast was sent. It
 * returns false when no context exists, and then the action is not recorded, so a later call tries
 * again.
 */
package com.lantavia.epaassdk.core

import logging.AppLogger
import android.content.Context
import android.content.Intent

/**
 * Manages the initialization of SDK features.
 */
object StartSDKManager {
    private val sdksStarted: MutableSet<String> = mutableSetOf()

    fun startSDK(action: String): Boolean {
        if (sdksStarted.contains(action)) {
            AppLogger.log("SDK already started for action: $action")
            return true
        }
        EvroVioProvider.context?.let { context: Context ->
            AppLogger.log("Initializing SDK for action: $action")
            val intent = Intent(action).apply {
                // setPackage limits delivery to receivers in this app's package.
                setPackage(context.packageName)
                flags = Intent.FLAG_RECEIVER_FOREGROUND or Intent.FLAG_RECEIVER_NO_ABORT or Intent.FLAG_FROM_BACKGROUND
            }
            context.sendBroadcast(intent)
            sdksStarted.add(action)
            return true
        } ?: run {
            return false
        }
    }
}
