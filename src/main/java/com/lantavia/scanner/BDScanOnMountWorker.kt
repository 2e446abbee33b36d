package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import app.scan2.ScanCallback
import app.scan2.ScanResult2
import app.scan2.ScanResultDispatcher
import app.storage.BdUtils
import app.storage.getWorkManager
import com.lantavia.scanner.ScanUtils.buildForegroundNotification
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeUtils

class BDScanOnMountWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    /**
     * Callback handed to the scanner. Its results callback is what releases the wait in doWork.
     */
    private inner class ScanListener : ScanCallback {
        override fun onProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
            sendProgressBroadcast(actionType, packageAnalyzed, progress)
        }

        override fun onResults(resultScan: ArrayList<ScanResult2>){
            sendResultBroadcasts(resultScan)
            // The latch is released after the result broadcasts go out but before other listeners
            // are notified, so doWork can resume while the dispatcher is still running.
            latch?.countDown()
            ScanResultDispatcher.notifyListeners(resultScan)
        }
    }
    private var scanManager: Scanner? = null
    private var progressListener: ScanListener? = null

    private var latch: CountDownLatch? = null
    private var startTime: Long = 0

    /**
     * Returns failure when mount scanning is disabled, and success otherwise once results have
     * arrived. The latch always starts at one and is counted down exactly once per run.
     */
    override suspend fun doWork(): Result {
        BdUtils.logInfo(TAG, "doWork started")
        Scanner.initialize(context)
        scanManager = Scanner.getInstance()
        latch = CountDownLatch(1)
        var result = Result.failure()
        if(scanManager?.isMountScanEnabled() == true) {
            // Start of the interval later reported as DURATION in the final result broadcast.
            startTime = SystemClock.elapsedRealtime()
            val listener = ScanListener()
            progressListener = listener
            scanManager?.stopScan(listener)
            result = Result.success()
        } else {
            // No listener will deliver results, so nothing is waited for
            latch?.countDown()
        }
        try {
            // Wait until the listener has delivered the scan results
            withContext(Dispatchers.IO) {
                // The await has no timeout, so the worker stays running until onResults fires or
                // the thread is interrupted. It runs on the IO dispatcher so the blocking wait
                // does not hold the worker's own dispatcher.
                latch?.await()
            }
        } catch (e: InterruptedException) { }
        // Runs whether the wait ended normally or by interruption, so the scanner keeps no
        // reference to this listener.
        detachListener()

        return result
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = buildForegroundNotification(context)
        // The notification id is fixed, so every run reuses the same foreground notification.
        return ForegroundInfo(9999, notification.build())
    }

    /**
     * Detaches the progress callback from the scanner.
     */
    private fun detachListener() {
        scanManager?.let { scanner ->
            progressListener?.let { listener ->
                scanner.removeListener(listener)
                progressListener = null
            }
        }
    }

    /**
     * Sends progress updates in a broadcast.
     * @param actionType type of the progress update
     * @param packageAnalyzed package name of the scanned file
     * @param progress progress of the scanned files
     */
    @Synchronized
    private fun sendProgressBroadcast(actionType: Int, packageAnalyzed: String?, progress: Int) {
        val broadcastIntent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS")
        // Restricting the intent to this package keeps the broadcast inside the app.
        broadcastIntent.setPackage(context.packageName)
        broadcastIntent.putExtra("PROGRESS_TYPE", actionType)
        broadcastIntent.putExtra("PACKAGE_ANALYZED", packageAnalyzed)
        broadcastIntent.putExtra("PROGRESS", progress)
        BdUtils.sendCrashUpload(
            Scanner.getInstance().logger,
            "BDScanOnMountService.$actionType$packageAnalyzed$progress"
        )
        context.sendBroadcast(broadcastIntent)
    }

    /**
     * Sends scan results in broadcasts.
     * If the number of results exceeds the max number of elements, then the result list is sent
     * in multiple broadcasts, one broadcast for each group.
     * @param lastResults list of scan results
     */
    @Synchronized
    private fun sendResultBroadcasts(lastResults: ArrayList<ScanResult2>) {
        var trimmedResults = ArrayList<ScanResult2>()
        val scanTime: Long = SystemClock.elapsedRealtime() - startTime

        var index = 0
        // Results go out in batches of at most 300. For example, 650 results give broadcasts of
        // 300, 300 and 50. An empty list sends no broadcast at all.
        while (index < lastResults.size) {
            // The same list object is cleared and refilled for each batch.
            trimmedResults.clear()
            var i = 0
            while (i < 300 && index < lastResults.size) {
                trimmedResults.add(lastResults[index])
                i++
                index++
            }

            val resultsIntent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")
            resultsIntent.setPackage(context.packageName)
            resultsIntent.putExtra("RESULT_LIST", trimmedResults)

            // Send scan time when the result list is totally sent
            if (index >= lastResults.size) {
                resultsIntent.putExtra("DURATION", scanTime)
            }
            BdUtils.sendCrashUpload(
                Scanner.getInstance().logger,
                "BDScanOnMountService.listSize=${lastResults.size}"
            )
            context.sendBroadcast(resultsIntent)
        }
    }

    companion object {

        private val TAG: String = BDScanOnMountWorker::class.java.simpleName
        /**
         * Check if there is already an on mount scan worker scheduled
         * @param context the current application context
         * @return true if there is an on mount scan worker running or enqueued
         */
        fun isWorkInProgress(context: Context): Boolean {
            // Any failure while querying WorkManager is treated as no work in progress.
            try {
                val statuses = getWorkManager(context)
                    .getWorkInfosByTag("scan_on_mount_worker_tag").get()
                statuses.forEach { status ->
                    if (status.state in arrayOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)) {
                        BdUtils.logInfo(TAG, "There is an on mount scan worker in progress")
                        return true
                    }
                }
            } catch (_: Exception) {
            }
            return false
        }

        /**
         * Check if a scan is due based on the last boot timestamp.
         * Scan is due if the last boot was more than 3 minutes ago.
         */
        private fun isScanDue(context: Context): Boolean {
            val scanPreferences = ScanPreferences.getInstance(context)
            val lastBootTime = scanPreferences.getLastBootTimestamp()
            // With no recorded boot timestamp the scan is never due, so the longer delay is used.
            return if (lastBootTime > 0) {
                val currentTime = DateTimeUtils.currentTimeMillis()
                val timeSinceBoot = currentTime - lastBootTime
                // The threshold is 180000 ms, which is 3 minutes since the stored boot time.
                timeSinceBoot > 3 * 60 * 1000
            } else {
                false
            }
        }

        /**
         * Schedule a worker for a scan, with a short delay when a scan is due based on boot
         * timestamp or a longer delay otherwise.
         * @param context the current application context
         */
        fun scheduleScan(context: Context) {
            // Skips scheduling while a tagged worker is running or enqueued, to avoid stacking
            // scans.
            if (isWorkInProgress(context)) {
                return
            }

            // The delay is 1 minute when a scan is due and 3 minutes otherwise.
            val delay = if (isScanDue(context)) 60000L else 180000L
            val workRequest = OneTimeWorkRequest.Builder(BDScanOnMountWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag("scan_on_mount_worker_tag")
                .build()
            getWorkManager(context).enqueue(workRequest)
        }
    }
}
