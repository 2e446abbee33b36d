/*
 * Starts PollingService from background work, using an action name taken from the worker's input
 * data. getForegroundInfo uses the app-lock notification from the provider config when one is set,
 * and a PollingHelper notification otherwise.
 */
package com.lantavia.applock.sdk

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import app.applock.PollingHelper

import com.lantavia.epaassdk.core.EvroVioProvider

class PollingStartingWorker(
    private val context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {


    override suspend fun doWork(): Result {
        val appNameFieldValue = inputData.getString("intent_action_field")
        // When the input key is missing, the worker fails without starting the service.
        appNameFieldValue ?: return Result.failure()
        val i = Intent(context, PollingService::class.java)
        i.action = appNameFieldValue
        // From API 26 a background start must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i)
        } else {
            context.startService(i)
        }
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        var notification = PollingHelper.buildNotification(context).build()
        val appLock = EvroVioProvider.getConfig()?.appLock
        appLock?.notification?.let {
            notification = it
        }
        // Falls back to id 9999 when there is no config or no notifId.
        val notifId = appLock?.notifId ?: 9999
        return ForegroundInfo(notifId, notification)
    }

    companion object {

    }
}
