/*
 * Tracks downloaded files in an in-memory cache keyed by path and decides when to queue a
 * background scan through WorkManager. handleOperation is the one synchronized entry point: file
 * events go through onFileEvent, and scanner reports go through updateState. onFileEvent drops
 * stale finished entries, queues a scan for unseen paths, and compares file sizes to decide
 * whether a rescan is needed. updateState moves an entry to in progress or finished. Both paths
 * read and write the same entry's state, size and timestamp.
 */
package app.scan2

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import app.storage.getWorkManager
import com.lantavia.scanner.BDScanOnDownloadWorker
import org.joda.time.DateTimeUtils
import java.util.Timer
import java.util.TimerTask

val backoffDelays: List<Int> = listOf(500, 700)
/**
 * Only the private helpers reached from synchronized handleOperation touch this map. Insertion
 * order means eviction walks the oldest-added paths first.
 */
private val scanCache = LinkedHashMap<String, ApkMetadata>()
/**
 * Finished entries untouched for at least this many milliseconds are dropped on the next file
 * event.
 */
private var staleAgeMillis: Long = 5000
/**
 * Delay before a finished file whose size has changed is scanned again. It can be read from
 * outside but only set here.
 */
var rescheduleDelayMillis: Long = 5000
    private set

/**
 * Returns NEW_EVENT for a first sighting and null when the size is unchanged. Otherwise it returns
 * the entry's resulting state. For example, if a finished entry was recorded at 1000 bytes and the
 * file is now 2048, the result is NEW_EVENT_DIFFERENT_SIZE and a rescan is scheduled.
 */
private fun onFileEvent(context: Context, filePath: String): ScanState? {
    evictStaleEntries()
    val entry = getEntry(filePath)
    if (entry == null) {
        addEntry(filePath)
        enqueueScan(context, filePath)
        return ScanState.NEW_EVENT
    }

    val currentFileSize = getFileSize(filePath)
    if (currentFileSize == entry.size) {
        // Size unchanged, nothing to do
        return null
    }
    when (entry.state) {
        // No scan has started yet, so only the baseline size moves forward.
        ScanState.NEW_EVENT ->
            scanCache[filePath]?.size = currentFileSize

        // The file changed while it was being scanned. Because the state is no longer
        // SCAN_IN_PROGRESS, updateState will ignore the later finish report.
        ScanState.SCAN_IN_PROGRESS ->
            scanCache[filePath]?.state = ScanState.NEW_EVENT_DIFFERENT_SIZE

        ScanState.SCAN_FINISHED -> {
            scanCache[filePath]?.state = ScanState.NEW_EVENT_DIFFERENT_SIZE
            scheduleRescan(context, filePath)
        }

        ScanState.NEW_EVENT_DIFFERENT_SIZE -> {

            // do nothing
        }
    }
    // Update timestamp for stale check
    scanCache[filePath]?.lastEventTimestamp = DateTimeUtils.currentTimeMillis()
    return scanCache[filePath]?.state
}

/**
 * Only SCAN_FINISHED entries are removed, so other states stay regardless of age. An entry
 * finished at t=0 and seen again at t=5000 is removed, and then treated as new.
 */
private fun evictStaleEntries() {
    val iterator = scanCache.entries.iterator()
    while (iterator.hasNext()) {
        val e = iterator.next().value
        val age = DateTimeUtils.currentTimeMillis() - e.lastEventTimestamp
        if (age >= staleAgeMillis && e.state == ScanState.SCAN_FINISHED) {
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop.
            iterator.remove()
        }
    }
}

private fun addEntry(filePath: String) {
    // The size captured here is the baseline for later size comparisons.
    scanCache[filePath] = ApkMetadata(
        filePath = filePath,
        size = getFileSize(filePath),
        lastEventTimestamp = DateTimeUtils.currentTimeMillis(),
        state = ScanState.NEW_EVENT
    )
}

private fun getEntry(filePath: String): ApkMetadata? = scanCache[filePath]

/**
 * newState is read only for UPDATE_ELEMENT_STATE.
 */
@Synchronized
fun handleOperation(
    context: Context,
    filePath: String,
    operation: ScanOperation,
    newState: ScanState? = null
): ScanState? {
    return when (operation) {
        ScanOperation.ADD_ELEMENT ->
            onFileEvent(context, filePath)
        ScanOperation.UPDATE_ELEMENT_STATE ->
            updateState(filePath, newState)
    }
}

/**
 * Each call starts its own Timer thread, which queues one scan after rescheduleDelayMillis.
 */
fun scheduleRescan(context: Context, filePath: String) {
    val timer = Timer()
    timer.schedule(object : TimerTask() {
        override fun run() {
            enqueueScan(context, filePath)
        }
    }, rescheduleDelayMillis)
}

fun enqueueScan(context: Context, filePath: String) {
    val inputData = Data.Builder()
        .putString("filePath", filePath)
        .build()
    // The scan runs expedited when quota allows, and otherwise runs as ordinary work.
    val req = OneTimeWorkRequest.Builder(BDScanOnDownloadWorker::class.java)
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .setInputData(inputData)
        .build()
    getWorkManager(context).enqueue(req)
}

/**
 * Returns null when newState is null or the path is not tracked.
 */
private fun updateState(filePath: String, newState: ScanState?): ScanState? {
    if (newState == null) return null
    if (getEntry(filePath) == null) {
        return null
    }
    scanCache[filePath]?.lastEventTimestamp = DateTimeUtils.currentTimeMillis()
    when (newState) {
        ScanState.SCAN_IN_PROGRESS -> {
            scanCache[filePath]?.state = ScanState.SCAN_IN_PROGRESS
            // The size at scan start becomes the baseline, so only later growth triggers a rescan.
            scanCache[filePath]?.size = getFileSize(filePath)
        }

        ScanState.SCAN_FINISHED -> {
            if (scanCache[filePath]?.state == ScanState.SCAN_IN_PROGRESS) {
                scanCache[filePath]?.state = ScanState.SCAN_FINISHED
            }
        }

        else -> {}
    }
    return scanCache[filePath]?.state
}
