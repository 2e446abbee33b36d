package app.periodic

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.accounts.AccountsRepository
import java.util.concurrent.TimeUnit

/**
 * Runs the account privacy check in the background, telling the repository's observers when it
 * completes (EVT_ON_SCAN_COMPLETED). With [KEY_ONLY_IF_DUE] it checks only when the last check is
 * older than the period, which catches up a check missed while the device was off.
 */
class PeriodicCheckWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {

    override fun doWork(): Result {
        if (!PeriodicCheckSettings.isPeriodicCheckEnabled()) {
            return Result.success()
        }
        if (inputData.getBoolean(KEY_ONLY_IF_DUE, false)) {
            val period = TimeUnit.DAYS.toMillis(PeriodicCheckSettings.getPeriodicCheckDays().toLong())
            if (System.currentTimeMillis() - PeriodicCheckSettings.getLastCheckTime() < period) {
                return Result.success()
            }
        }
        AccountsRepository.getInstance().performCheck(false, null, true)
        return Result.success()
    }

    companion object {
        const val KEY_ONLY_IF_DUE = "only_if_due"
    }
}
