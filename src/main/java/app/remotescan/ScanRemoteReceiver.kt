package app.remotescan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import app.command.CommandsManager
import app.storage.getWorkManager
import com.lantavia.BDScanRemoteWorker

/**
 * Push receiver of the antimalware (registered by CommandsHandler through LocalBroadcastManager for
 * "com.lantavia.fcm.intent.RECEIVE", scheme bdpush): a "scan" command sent from the connect cloud
 * starts a BDScanRemoteWorker, which scans, reports its status and summary back and broadcasts the
 * results.
 */
class ScanRemoteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }
        if (intent.action != "com.lantavia.fcm.intent.RECEIVE") {
            return
        }
        val command = CommandsManager.parseBundle(intent.extras) ?: return
        if (command.command != SCAN_COMMAND) {
            return
        }
        val request = OneTimeWorkRequest.Builder(BDScanRemoteWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag(WORK_TAG)
            .build()
        getWorkManager(context).enqueue(request)
    }

    companion object {
        const val SCAN_COMMAND = "scan"
        const val WORK_TAG = "scan_remote_worker_tag"
    }
}
