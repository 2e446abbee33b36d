/*
 * Runs as background work that sends the repository's events and reports success whenever
 * sendEvents returns, so WorkManager won't retry it.
 */
package com.lantavia.karma.work

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.lantavia.karma.EventsRepo

internal class SyncWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        EventsRepo.getInstance().sendEvents()

        return Result.success()
    }
}
