/*
 * Saves VPN event JSON to files and later replays them to a listener, oldest-first by name never,
 * newest-first by modification time. sendEvent writes one file per event into a private directory,
 * and handleStoredEvents reads the matching files, passes each text to the listener, deletes what
 * was sent and ends with a null. The shared enabled flag, flipped by the background and foreground
 * switches, gates only replay: while disabled no file matches, so nothing is sent or deleted, but
 * the callback and the closing null still run.
 */
package vpn.offline

import android.content.Context
import app.platform.Logger
import app.platform.PluginTag
import app.storage.JsonFilesManager
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Keeps each event's JSON as a file under filesDir/vpn-evrovio-events, then replays and deletes
 * them.
 */
class VpnOfflineJsonFilesManager(private val context: Context) : JsonFilesManager {

    companion object

    /**
     * Volatile because the foreground and background switches may run on a different thread from
     * the replay on Dispatchers.IO.
     */
    @Volatile
    private var enabled: Boolean = true

    private fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Creates the directory on first use; the mkdir result is not checked, and if the directory is
     * missing listFiles returns null, which makes the replay loops skip.
     */
    private fun getStorageDir(): File {
        val storageDir = context.filesDir
        val vpnEvrovioDir = File(storageDir, "vpn-evrovio-events")
        if (!vpnEvrovioDir.exists()) {
            vpnEvrovioDir.mkdir()
        }
        return vpnEvrovioDir
    }

    /**
     * A file is replayed only if its name contains one of three event markers, so other files in
     * the directory are never sent or deleted.
     */
    private fun matchesEventType(file: File): Boolean {
        if (!isEnabled()) {
            return false
        }
        val fileName = file.name
        return fileName.contains("notification-update-vpn-evrovio-plugin-event") ||
                fileName.contains("traffic-update-vpn-evrovio-plugin-event") ||
                (fileName.contains("dm-update-vpn-evrovio-plugin-event"))
    }


    // Orders files by last modification time, newest first.
    private class NewestFirstComparator : Comparator<File> {
        /**
         * Arguments are swapped in compareValues to reverse the order: with a modified at 100 and
         * b at 200, compare(a, b) returns 1, so b comes first.
         */
        override fun compare(p0: File, p1: File): Int {
            return compareValues(p1.lastModified(), p0.lastModified())
        }
    }

    private suspend fun readAndSendJsonStrings(
        externalListener: (String?) -> Unit,
        resetLastEventDataCallback: () -> Unit
    ) {
        // The listener is called on an IO thread, once per file with a 25 ms pause before each
        // call.
        withContext(Dispatchers.IO) {
            val listFiles = getStorageDir().listFiles()
            val sortedFiles = listFiles?.sortedWith(NewestFirstComparator())
            val sentFiles = mutableListOf<File>()
            sortedFiles?.forEach { file ->
                if (matchesEventType(file)) {
                    val readText = file.readText()
                    delay(25)
                    externalListener(readText)
                    sentFiles.add(file)
                }
            }

            // Runs after every matching file is sent and before any is deleted; if the listener
            // throws earlier, no file is deleted.
            resetLastEventDataCallback()

            sortedFiles?.forEach { file ->
                if (sentFiles.contains(file)) {
                    file.delete()
                }
            }
            Logger.d(PluginTag.getTag(),
                "VpnOfflineJsonFilesManager - readAndSendJsonStrings - DONE"
            )
            // The null tells the listener the replay has finished.
            externalListener(null)
        }
    }

    private suspend fun storeJsonString(
        filePrefix: String,
        eventId: String,
        jsonString: String,
        sessionTimestamp: Long,
        eventModelTimestampLabel: String) {
        withContext(Dispatchers.IO) {
            // With prefix p, id 42, timestamp 1000 and label start, the name is
            // p42-1000-start.json; replay picks it up only if that name holds an event marker.
            val suffix = "-$sessionTimestamp-$eventModelTimestampLabel.json"
            val file = File(getStorageDir(), "$filePrefix$eventId$suffix")
            // Passing false overwrites a file with the same name, so a repeated id, timestamp and
            // label keeps only the newest JSON.
            FileWriter(file, false).use { it.write(jsonString) }
        }
    }

    suspend fun readAndSendEventJsonStrings(
        externalListener: (String?) -> Unit,
        resetLastEventDataCallback: () -> Unit
    ) {
        Logger.d(PluginTag.getTag(),
            "VpnOfflineJsonFilesManager - readAndSendEventJsonStrings - START"
        )
        readAndSendJsonStrings(externalListener, resetLastEventDataCallback)
    }

    suspend fun storeEventJsonString(
        filePrefix: String,
        eventId: String,
        jsonString: String,
        sessionTimestamp: Long,
        eventModelTimestampLabel: String) {
        Logger.d(PluginTag.getTag(),
            "VpnOfflineJsonFilesManager - storeEventJsonString"
        )
        storeJsonString(
            filePrefix,
            eventId,
            jsonString,
            sessionTimestamp,
            eventModelTimestampLabel
        )
    }

    fun disable(){
        enabled = false
    }

    fun enable() {
        enabled = true
    }

    override fun switchToBackground() = disable()

    override fun switchToForeground() = enable()

    override suspend fun handleStoredEvents(eventHandler: (String?) -> Unit, eventsStarted: () -> Unit) =
        readAndSendEventJsonStrings(eventHandler, eventsStarted)

    override suspend fun sendEvent(
        filePrefix: String,
        eventId: String,
        jsonString: String,
        sessionTimestamp: Long,
        eventModelTimestampLabel: String
    ) = storeEventJsonString(filePrefix, eventId, jsonString, sessionTimestamp, eventModelTimestampLabel)
}
