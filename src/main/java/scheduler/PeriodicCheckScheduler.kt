package scheduler

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import app.periodic.PeriodicCheckSettings
import app.periodic.PeriodicCheckWorker
import app.storage.getWorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the account privacy periodic check on WorkManager: the periodic work every
 * [PeriodicCheckSettings.getPeriodicCheckDays] days, and a one-off catch-up check that runs once
 * the network is up and checks only when a check is overdue (after a restart, for example).
 */
object PeriodicCheckScheduler {
    const val PERIODIC_WORK_NAME = "account_privacy_periodic_check"
    const val CHECK_ALARM_WORK_NAME = "account_privacy_check_alarm"

    private fun networkConstraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** A new period replaces the work already scheduled. */
    @JvmStatic
    fun schedulePeriodicCheck(context: Context) {
        val days = PeriodicCheckSettings.getPeriodicCheckDays().coerceAtLeast(1).toLong()
        val request = PeriodicWorkRequest.Builder(PeriodicCheckWorker::class.java, days, TimeUnit.DAYS)
            .setConstraints(networkConstraints())
            .setInitialDelay(days, TimeUnit.DAYS)
            .build()
        getWorkManager(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request
        )
    }

    @JvmStatic
    fun cancelPeriodicCheck(context: Context) {
        getWorkManager(context).cancelUniqueWork(PERIODIC_WORK_NAME)
    }

    @JvmStatic
    fun scheduleCheckAlarm(context: Context) {
        val request = OneTimeWorkRequest.Builder(PeriodicCheckWorker::class.java)
            .setConstraints(networkConstraints())
            .setInputData(Data.Builder().putBoolean(PeriodicCheckWorker.KEY_ONLY_IF_DUE, true).build())
            .build()
        getWorkManager(context).enqueueUniqueWork(CHECK_ALARM_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    @JvmStatic
    fun cancelCheckAlarm(context: Context) {
        getWorkManager(context).cancelUniqueWork(CHECK_ALARM_WORK_NAME)
    }
}
