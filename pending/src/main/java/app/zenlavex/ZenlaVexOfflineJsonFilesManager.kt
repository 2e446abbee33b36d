package app.zenlavex

import android.content.Context
import app.platform.Logger
import app.platform.PluginTag
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ZenlaVexOfflineJsonFilesManager(private val context: Context) {

    private var enabled: Boolean = true

    /**
     * Only the event prefix is ever served; any other prefix reads and deletes nothing.
     */
    private fun isEnabledForPrefix(filePrefix: String): Boolean {
        return this.enabled && filePrefix == ZenlaVexOfflineJsonFilesManager.EVENT_FILE_NAME_PREFIX
    }
    private fun ensureDirectory(): File {
        val file = File(context.filesDir, DIRECTORY_NAME)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    private suspend fun storeJsonString(filePrefix: String, eventId: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            val hashCode = jsonString.hashCode()
            val timestamp = System.currentTimeMillis().toString()
            // The content hash and millisecond timestamp keep names distinct when the same event
            // is stored more than once.
            val fileName = "${filePrefix}${eventId}-$hashCode-$timestamp${FILE_ENDING}"
            val file = File(ensureDirectory(), fileName)
            FileWriter(file).use {
                it.write(jsonString)
            }
        }
    }

    // Sends each stored file's content to the listener, deletes the sent files and finally passes null.
    private suspend fun readAndSendJsonStrings(filePrefix: String, listener: (json: String?) -> Unit) {
        // The enabled flag is read once up front, so a disable during the pass does not stop it.
        withContext(Dispatchers.IO) {
            val enabled = isEnabledForPrefix(filePrefix)
            val files = ensureDirectory().listFiles()
            // Every matching file is sent before any is deleted; if a listener call throws, no
            // file is deleted and all are sent again next time.
            files?.filter { file ->
                file.name.startsWith(filePrefix) && enabled
            }?.forEach { file ->
                val json = file.readText()
                // Spaces out the listener calls by 25 ms each.
                delay(25)
                listener(json)
            }

            files?.filter { file ->
                file.name.startsWith(filePrefix) && enabled
            }?.forEach { file ->
                file.delete()
            }

            Logger.instance.d(PluginTag.Companion.getTag(), "ZenlaVexOfflineJsonFilesManager - readAndSendJsonStrings - DONE")
            // A null marks the end of the pass and is sent even when no file matched or sending is
            // disabled.
            listener(null)
        }
    }

    suspend fun readAndSendEventJsonStrings(externalListener : (json: String?) -> Unit ) {
        Logger.instance.d(PluginTag.Companion.getTag(), "ZenlaVexOfflineJsonFilesManager - readAndSendEventJsonStrings - START")
        this.readAndSendJsonStrings(
            EVENT_FILE_NAME_PREFIX,
            externalListener
        )
    }

    suspend fun storeEventJsonString(eventId: String, jsonString: String) {
        Logger.instance.d(PluginTag.Companion.getTag(), "ZenlaVexOfflineJsonFilesManager - storeEventJsonString")
        this.storeJsonString(ZenlaVexOfflineJsonFilesManager.EVENT_FILE_NAME_PREFIX, eventId, jsonString)
    }

    fun disable() {
        this.enabled = false
    }

    fun enable() {
        this.enabled = true
    }

    companion object {
        private const val DIRECTORY_NAME = "scam-alert-evrovio-events"
        private const val EVENT_FILE_NAME_PREFIX = "scam-alert-evrovio-plugin-event"
        private const val FILE_ENDING = ".json"
    }
}
