package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.scan2.ScanCallback
import app.scan2.ScanResult2
import app.scan2.ScanResultDispatcher
import com.lantavia.scanner.ScanUtils.buildForegroundNotification
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scans a package that was just installed or updated (started by ScanReceiver on PACKAGE_ADDED with
 * the input "packageName") and sends the results in "com.lantavia.scanner.ON_INSTALL_SCAN_RESULT"
 * broadcasts, like BDScanOnMountWorker does for the storage scan.
 */
class BDScanOnInstallWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private inner class ScanListener : ScanCallback {
        override fun onResults(resultScan: ArrayList<ScanResult2>) {
            sendResultBroadcast(resultScan)
            latch?.countDown()
            ScanResultDispatcher.notifyListeners(resultScan)
        }
    }

    private var scanManager: Scanner? = null
    private var scanListener: ScanListener? = null
    private var latch: CountDownLatch? = null
    private var startTime: Long = 0

    /**
     * Fails without a package name or when install scanning is off; otherwise waits for the results.
     */
    override suspend fun doWork(): Result {
        val packageName = inputData.getString("packageName") ?: return Result.failure()
        Scanner.initialize(context)
        val scanner = Scanner.getInstance()
        scanManager = scanner
        if (!scanner.isInstallScanEnabled()) {
            return Result.failure()
        }
        latch = CountDownLatch(1)
        startTime = SystemClock.elapsedRealtime()
        val listener = ScanListener()
        scanListener = listener
        // scanFile scans an installed package by its name (scanPackage takes an APK file path)
        scanner.scanFile(packageName, listener)
        try {
            withContext(Dispatchers.IO) {
                latch?.await()
            }
        } catch (e: InterruptedException) { }
        scanListener?.let { scanner.removeListener(it) }
        scanListener = null
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(9999, buildForegroundNotification(context).build())
    }

    @Synchronized
    private fun sendResultBroadcast(results: ArrayList<ScanResult2>) {
        val intent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
        intent.setPackage(context.packageName)
        intent.putExtra("RESULT_LIST", ArrayList(results))
        intent.putExtra("DURATION", SystemClock.elapsedRealtime() - startTime)
        context.sendBroadcast(intent)
    }
}
