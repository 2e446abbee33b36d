/*
 * Handles the daily keep-alive broadcast and triggers keep-alive tracking only when the product
 * config is enabled; other actions, a null context or a null intent are ignored.
 */
package com.lantavia.karma.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import config.ProductConfig

class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        if (intent.action == ProductKeepAliveHandler.ACTION_DAILY_KEEP_ALIVE) {
            if (!ProductConfig.isEnabled()) {
                return
            }
            ProductKeepAliveHandler.trackProductKeepAlive()
        }
    }
}
