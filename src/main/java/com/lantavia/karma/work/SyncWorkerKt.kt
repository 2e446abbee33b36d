/*
 * Enqueues and cancels one delayed sync job under the unique work name sync. SyncWorker runs it
 * once a network is connected, after the delay given by Configuration's sync interval and time
 * unit.
 */
package com.lantavia.karma.work

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation

import com.lantavia.karma.Configuration

import app.storage.getWorkManager

internal fun enqueueDelayedSync(context: Context) {
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    val wr = OneTimeWorkRequest.Builder(SyncWorker::class.java).run {
        setConstraints(constraints)
        setInitialDelay(Configuration.syncInterval.toLong(), Configuration.timeUnit)
        build()
    }

    // KEEP leaves a sync that is already queued or running in place, so repeated calls don't push
    // its delay further out.
    getWorkManager(context).enqueueUniqueWork("sync", ExistingWorkPolicy.KEEP, wr)
}


/**
 * This cancels by the same unique name used when enqueueing, so the two names must stay identical.
 */
internal fun cancelDelayedSync(context: Context): Operation {
    return getWorkManager(context)
        .cancelUniqueWork("sync")
}
