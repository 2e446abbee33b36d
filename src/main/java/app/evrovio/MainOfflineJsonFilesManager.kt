/*
 * Keeps event JSON strings as separate files in app-private storage and later replays them to a
 * listener. storeEventJsonString writes one file per payload. readAndSendEventJsonStrings runs on
 * the IO dispatcher, passes each matching file's text to the listener, deletes those files, then
 * passes null. The enabled flag, set by enable and disable, gates only reading: when disabled
 * nothing is sent or deleted, but null still arrives.
 */
package app.evrovio

import android.content.Context
import app.platform.Logger
import app.platform.PluginTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileWriter

class MainOfflineJsonFilesManager(private val context: Context) {

    private val storageDirectory: File
        get() = File(context.filesDir, "main-evrovio-events").apply {
            if (!exists()) {
                mkdir()
            }
        }

    suspend fun readAndSendEventJsonStrings(externalListener: (String?) -> Unit) {
        Logger.d(PluginTag.get(), "MainOfflineJsonFilesManager - readAndSendEventJsonStrings - START")
        readAndSendJsonStrings(MAIN_EVROVIO_PLUGIN_EVENT, externalListener)
    }

    private suspend fun readAndSendJsonStrings(
        filePrefix: String,
        externalListener: (String?) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val isPrefixValid = matchesEventPrefix(filePrefix)
            val files = storageDirectory.listFiles()

            // Any file whose name contains the prefix matches; each is read whole and sent after a
            // 25 ms pause.
            files?.forEach { file ->
                if (file.name.contains(filePrefix) && isPrefixValid) {
                    val jsonString = file.readText()
                    delay(25)
                    externalListener(jsonString)
                }
            }
            // Deleting in a second pass means a listener exception while sending leaves every file
            // in place.
            files?.forEach { file ->
                if (file.name.contains(filePrefix) && isPrefixValid) {
                    file.delete()
                }
            }
            Logger.d(PluginTag.get(), "MainOfflineJsonFilesManager - readAndSendJsonStrings - DONE")
            // Null marks the end, even when nothing was found or the listing failed.
            externalListener(null)
        }
    }

    suspend fun storeEventJsonString(eventId: String, jsonString: String) {
        Logger.d(PluginTag.get(), "MainOfflineJsonFilesManager - storeEventJsonString")
        storeJsonString(MAIN_EVROVIO_PLUGIN_EVENT, eventId, jsonString)
    }

    private suspend fun storeJsonString(filePrefix: String, eventId: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            val hashedCode = jsonString.hashCode().toString()
            // For example, eventId 42 gives main-evrovio-plugin-event42-<hash>-<millis>.json; a
            // negative hash yields a double dash.
            val fileName = "$filePrefix$eventId-$hashedCode-${System.currentTimeMillis()}.json"
            val file = File(storageDirectory, fileName)
            FileWriter(file).use { writer ->
                writer.write(jsonString)
            }
        }
    }

    private fun matchesEventPrefix(filePrefix: String): Boolean {
        return if (!enabled) false else filePrefix == MAIN_EVROVIO_PLUGIN_EVENT
    }

    fun disable() {
        enabled = false
    }

    fun enable() {
        enabled = true
    }

    private var enabled = true

    companion object {
        private const val MAIN_EVROVIO_PLUGIN_EVENT = "main-evrovio-plugin-event"
    }
}
