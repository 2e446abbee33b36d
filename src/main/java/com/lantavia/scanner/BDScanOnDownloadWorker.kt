package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.scan2.ScanCallback
import app.scan2.ScanOperation
import app.scan2.ScanResult2
import app.scan2.ScanResultDispatcher
import app.scan2.ScanState
import app.scan2.handleOperation
import com.lantavia.scanner.ScanUtils.buildForegroundNotification
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scans one downloaded .apk file (input "filePath", enqueued by DownloadScanTracker) and sends its
 * result in a "com.lantavia.scanner.ON_DOWNLOAD_SCAN_RESULT" broadcast under "RESULT". The file's
 * entry in DownloadScanTracker goes to SCAN_IN_PROGRESS while it runs and to SCAN_FINISHED after.
 */
class BDScanOnDownloadWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private inner class ScanListener(private val filePath: String) : ScanCallback {
        override fun onResults(resultScan: ArrayList<ScanResult2>) {
            handleOperation(context, filePath, ScanOperation.UPDATE_ELEMENT_STATE, ScanState.SCAN_FINISHED)
            resultScan.firstOrNull()?.let { sendResultBroadcast(it) }
            latch?.countDown()
            ScanResultDispatcher.notifyListeners(resultScan)
        }
    }

    private var latch: CountDownLatch? = null

    override suspend fun doWork(): Result {
        val filePath = inputData.getString("filePath") ?: return Result.failure()
        Scanner.initialize(context)
        val scanner = Scanner.getInstance()
        if (!scanner.isWebScanEnabled()) {
            return Result.failure()
        }
        latch = CountDownLatch(1)
        handleOperation(context, filePath, ScanOperation.UPDATE_ELEMENT_STATE, ScanState.SCAN_IN_PROGRESS)
        val listener = ScanListener(filePath)
        // scanPackage scans an APK file by its path (scanFile takes an installed package name)
        scanner.scanPackage(filePath, listener)
        try {
            withContext(Dispatchers.IO) {
                latch?.await()
            }
        } catch (e: InterruptedException) { }
        scanner.removeListener(listener)
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(9999, buildForegroundNotification(context).build())
    }

    private fun sendResultBroadcast(result: ScanResult2) {
        val intent = Intent("com.lantavia.scanner.ON_DOWNLOAD_SCAN_RESULT")
        intent.setPackage(context.packageName)
        intent.putExtra("RESULT", result)
        context.sendBroadcast(intent)
    }
}
