/*
 * Watches file-system events for APK files and queues each qualifying path for scanning. Each
 * event passes through filters (web scan enabled, non-null event and path, not a pending file,
 * event type present in backoffDelays) before handleOperation receives it with ADD_ELEMENT. The
 * companion registers one listener with FileMonitor outside the scanner process and keeps the
 * mount-scan flag in step with the scanner's connection state.
 */
package com.lantavia.scanner

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import app.scan2.backoffDelays
import app.scan2.handleOperation
import app.scan2.ScanOperation
import app.scan2.getFileName
import app.filewatch.FileEventListener
import app.filewatch.FileMonitor
import app.filewatch.SystemEvent
import app.storage.BdUtils
import java.lang.ref.WeakReference

class ApkFileListener(context: Context) : FileEventListener {

    /**
     * Held weakly so the listener does not keep the context alive; events arriving after it is
     * collected are ignored.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    private fun isPendingFile(filePath: String): Boolean {
        val fileName = getFileName(filePath)
        return fileName.contains(".pending-")
    }

    override fun onEvent(systemEvent: SystemEvent?) {
        BdUtils.logInfo(TAG, "Received system event: $systemEvent")

        if(!Scanner.getInstance().isWebScanEnabled()) {
            return
        }

        if (systemEvent == null) {
            return
        }

        val filePath = systemEvent.path ?: return


        // A name such as "app.pending-42.apk" contains ".pending-" and is skipped.
        if (isPendingFile(filePath)) {
            return
        }

        val type = systemEvent.eventType

        // Only event types present in backoffDelays lead to a scan.
        if (!backoffDelays.contains(type)) {
            return
        }

        contextRef.get()?.let { it ->
            handleOperation(it, filePath, ScanOperation.ADD_ELEMENT)
        }
    }

    override fun getExtensions(): Collection<String> =
        ArrayList<String>().apply { add(".apk"); }

    companion object {

        private var instance: ApkFileListener? = null
        private val TAG: String = ApkFileListener::class.java.simpleName

        /**
         * Matches this pid against the running processes; returns false when the manager or list
         * is unavailable or no entry matches.
         */
        private fun isScannerProcess(context: Context): Boolean {
            val pid = android.os.Process.myPid()
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                ?: return false

            val processes = manager.runningAppProcesses
            processes?.takeUnless { it.isEmpty() }?.forEach {
                if (it.pid == pid) {
                    return it.processName?.endsWith(":scanner", ignoreCase = true) == true
                }
            }
            return false
        }

        fun refreshListener(){
            // Acts only below Android R, and only when online scan is off while connected.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if(Scanner.isInitialized()) {
                    val scanner = Scanner.getInstance()
                    if(!scanner.isOnlineScanEnabled() && scanner.isConnected()) {
                        scanner.setMountScanEnabled(true)
                        FileMonitor.restartObservers()
                        BdUtils.logInfo(TAG,"ApkFileListener refreshed")
                    }
                }

            }
        }
        fun startListening(context: Context) {
            if (isScannerProcess(context)) {
                return
            }
            val listener = ApkFileListener(context)
            instance = listener
            FileMonitor.addListener(listener, context)
            BdUtils.logInfo(TAG, "Monitored event types: ${listener.events}")
            // Mount scanning starts enabled exactly when the scanner is connected.
            Scanner.getInstance().let { it.setMountScanEnabled(it.isConnected()) }
        }
    }
}
