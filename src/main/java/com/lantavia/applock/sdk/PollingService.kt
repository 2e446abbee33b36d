package com.lantavia.applock.sdk

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import app.applock.PollingHelper
import app.applock3.AppLockEngine
import com.lantavia.epaassdk.core.EvroVioProvider

/**
 * The app lock's foreground service: while it runs, AppLockEngine follows the foreground app and
 * shows the lock screen over locked apps. Screen and user switches, and the action it is started
 * with (e.g. "restart"), go to the engine as system actions.
 */
class PollingService : Service() {

    private var engine: AppLockEngine? = null

    private val systemReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            engine?.handleSystemAction(intent?.action)
        }
    }

    override fun onCreate() {
        super.onCreate()
        goForeground()
        engine = AppLockEngine(this)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_USER_FOREGROUND)
            addAction(Intent.ACTION_USER_BACKGROUND)
        }
        ContextCompat.registerReceiver(this, systemReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        engine?.handleSystemAction(intent?.action)
        return START_STICKY
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(systemReceiver)
        } catch (e: IllegalArgumentException) {
            // not registered
        }
        engine?.dispose2()
        engine = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Uses the notification of the app lock config when the host gave one, as the worker does. */
    private fun goForeground() {
        val appLock = EvroVioProvider.getConfig()?.appLock
        val notification = appLock?.notification ?: PollingHelper.buildNotification(this).build()
        startForeground(appLock?.notifId ?: 9999, notification)
    }
}
