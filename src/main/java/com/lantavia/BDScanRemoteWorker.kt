/*
 * Runs a device scan as background work and keeps the worker alive until the scan reports
 * completion. doWork announces the start with a local broadcast, reports the "running" status and
 * creates a one-shot latch. It then has startScanning register a ScanListener with the scanner and
 * suspends on that latch. When onScanFinished arrives, the listener sends the results to the app
 * in chunks, releases the latch, reports "idle" and a threat summary, and notifies
 * ScanResultDispatcher. The latch must exist before the listener is registered, or the finish
 * callback has nothing to count down.
 */
package com.lantavia

import android.content.Context
import android.content.Intent
import android.os.SystemClock

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import app.command.CommandsManager
import app.commands.toResultInfo
import app.scan2.ScanCallback
import app.scan2.ScanResultData
import app.scan2.ScanResultDispatcher
import app.storage.BdUtils

import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.scan.ScanResultStatus
import com.lantavia.scanner.Scanner as BDScanManager
import com.lantavia.scanner.ScanUtils

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BDScanRemoteWorker(private val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    private val tag = BDScanRemoteWorker::class.java.simpleName

    /**
     * Set from elapsedRealtime when the listener is registered and subtracted in broadcastResults.
     * Because that clock is monotonic, the duration is unaffected by wall-clock changes.
     */
    private var scanStartTime: Long = 0
    private var scanListener: ScanListener? = null
    /**
     * Recreated on every doWork call. The safe call in the listener makes a finish that arrives
     * with no latch a no-op.
     */
    private var scanLatch: java.util.concurrent.CountDownLatch? = null
    private val analytics = CommandsManager(EvroVioProvider.getContext())

    /**
     * LocalBroadcastManager delivers only inside this process. Nothing is sent when the provider
     * has no context.
     */
    private fun sendRemoteStartedBroadcast(){
        val intent = Intent()
        intent.action = REMOTE_WORKER_STARTED_ACTION
        EvroVioProvider.getContext()?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    /**
     * Builds the summary with scanned_apps as the total and apps_unresolved as the number of kept
     * entries. For 20 infected apps among 100, it reports 15 unresolved, 15 details and 100
     * scanned.
     */
    private fun reportScanResults(resultScan: ArrayList<ScanResultData>){
        var result: JSONObject? = JSONObject()
        val unresolvedArray = JSONArray()

        for (item in resultScan) {
            val resultInfo = item.toResultInfo()
            // Inside the loop this local holds the status and shadows the outer JSON object.
            val result = resultInfo.getResult()
            when (result) {
                ScanResultStatus.CLEAN -> continue
                ScanResultStatus.ADWARE,
                ScanResultStatus.AGGRESSIVE_ADWARE,
                ScanResultStatus.INFECTED,
                ScanResultStatus.PUA -> {
                    // Caps the details at 15 entries. Flagged items beyond the cap are neither
                    // listed nor counted.
                    if (unresolvedArray.length() < 15) {
                        val innerItem = JSONObject()
                        // When a put fails, the item is dropped silently.
                        try {
                            innerItem.put("path", resultInfo.getSPackage())
                            innerItem.put("threat", resultInfo.getSThreatName())
                            unresolvedArray.put(innerItem)
                        } catch (ex: JSONException) {
                        }
                    }
                }
                // any other status is skipped and not counted as unresolved
                else -> continue
            }
        }

        try {
            result!!.put("apps_unresolved", unresolvedArray.length())
            result.put("details_unresolved", unresolvedArray)
            result.put("scanned_apps", resultScan.size)
        } catch (ex: JSONException) {
            // A failed put sends the summary as null rather than partially filled.
            result = null
        }

        EvroVioProvider.getAppId()?.let { analytics.reportTaskSummary("scan", result, it, null) }
    }

    private fun reportStatus(status: String?) {
        EvroVioProvider.getAppId()?.let { analytics.reportTaskStatus("scan", status, it, null) }
    }

    /**
     * Synchronized on the worker instance, so chunks from overlapping finish callbacks cannot
     * interleave.
     */
    @Synchronized
    private fun broadcastResults(lastResults: ArrayList<ScanResultData>) {
        val list: ArrayList<ScanResultData?> = ArrayList()
        val duration = SystemClock.elapsedRealtime() - scanStartTime

        // Splits the results into chunks of at most 300. For 650 results that is 300, 300 and 50,
        // with DURATION attached only to the final chunk. An empty list sends no broadcast at all.
        var listIndex = 0
        while (listIndex < lastResults.size) {
            list.clear()
            var counter = 0
            while (counter < 300 && listIndex < lastResults.size) {
                list.add(lastResults[listIndex])
                listIndex++
                counter++
            }
            val intent = Intent("com.lantavia.scanner.ON_REMOTE_SCAN_RESULT")
            // The explicit package limits delivery to receivers inside this app.
            intent.setPackage(context.packageName)
            intent.putExtra("RESULT_LIST", list)
            if (listIndex >= lastResults.size) {
                intent.putExtra("DURATION", duration)
            }

            BdUtils.sendCrashUpload(BDScanManager.getInstance().logger, "BDScanRemoteWorker.listSize=${lastResults.size}")
            context.sendBroadcast(intent)
        }
    }

    private fun startScanning(): Result {
        BDScanManager.initialize(context)
        val bdScanManager = BDScanManager.getInstance()

        scanStartTime = SystemClock.elapsedRealtime()
        scanListener = ScanListener()
        bdScanManager.addListener(scanListener)
        return Result.success()
    }

    private inner class ScanListener : ScanCallback {
        /**
         * The latch is released after broadcasting, so doWork may return while the status and
         * summary reports are still running on the callback thread.
         */
        override fun onScanFinished(resultScan: ArrayList<ScanResultData>) {
            broadcastResults(resultScan)
            scanLatch?.countDown()
            reportStatus("idle")
            reportScanResults(resultScan)
            ScanResultDispatcher.notifyListeners(resultScan)
        }

        override fun onProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
        }
    }

    /**
     * Returns success after any finish and after an interrupt alike. The scan's own outcome is not
     * reflected in the result.
     */
    override suspend fun doWork(): Result {
        BdUtils.logInfo(tag, "doWork started for remote scan")
        sendRemoteStartedBroadcast()
        reportStatus("running")

        // Create a CountDownLatch with an initial count of 1
        scanLatch = java.util.concurrent.CountDownLatch(1)

        // Start scanning
        startScanning()

        // Wait for the scan to finish
        try {
            // await blocks its thread, so it runs on the IO dispatcher. There is no timeout, so
            // the worker waits until onScanFinished fires.
            withContext(Dispatchers.IO) {
                scanLatch?.await()
            }
        } catch (e: InterruptedException) {
        }

        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Uses the fixed notification id 9999 for the foreground notification built by ScanUtils.
        return ForegroundInfo(9999, ScanUtils.buildForegroundNotification(context).build())
    }

    companion object {
        private const val REMOTE_WORKER_STARTED_ACTION = "com.lantavia.remoteWorkerStarted"
    }
}
