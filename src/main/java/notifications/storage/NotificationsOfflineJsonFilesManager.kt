/*
 * Persists notification payload strings as separate JSON files in a folder under the app's private
 * files directory, and later hands them back in one batch. Writes and reads both run on the IO
 * dispatcher and create the folder on demand. Payload files are recognised only by a fixed name
 * prefix. A read collects every non-blank matching file and delivers the list to the listener on
 * the main thread. It then deletes all matching files and calls the listener once more with null
 * as an end signal.
 */
package notifications.storage

import android.content.Context
import app.platform.Logger
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads and stores notification payloads as JSON files on the internal storage. */
internal class NotificationsOfflineJsonFilesManager(private val context: Context) {

    companion object {
        private val TAG = Companion::class.java.simpleName
    }

    /**
     * Returns the payload folder, creating it first if it does not exist; every read and write
     * goes through here.
     */
    private fun ensurePayloadDirectory(): File {
        val payloadDir = File(context.filesDir, "evrovio-notifications-payload")
        if (!payloadDir.exists()) {
            payloadDir.mkdir()
        }
        return payloadDir
    }

    //check if there are any json files which contain notification payloads
    suspend fun hasNotificationPayloadJsonData(): Boolean {
        val hasPayloadJsonFiles = withContext(Dispatchers.IO) {
            val payloadDir = ensurePayloadDirectory()
            val allFiles = payloadDir.listFiles()?.toList()

            // A null listing from listFiles counts as no payload files.
            allFiles?.any { it.name.startsWith("evrovio-plugin-notification-payload-") } ?: false
        }
        Logger.target.log(TAG, "hasNotificationPayloadJsonData: $hasPayloadJsonFiles")
        return hasPayloadJsonFiles
    }

    //read the json files that contain notification payloads, pass them to the listener and delete them
    suspend fun readAndSendNotificationPayloadJsonStrings(externalListener: (List<String>?) -> Unit) {
        Logger.target.log(TAG, "readAndSendNotificationPayloadJsonStrings")
        readAndSendJsonStrings("evrovio-plugin-notification-payload-", externalListener)
    }

    private suspend fun readAndSendJsonStrings(
        filePrefix: String,
        externalListener: (List<String>?) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val payloadDir = ensurePayloadDirectory()
            val allFiles = payloadDir.listFiles()?.toList()
            val result = mutableListOf<String>()

            allFiles?.forEach {
                if (it.name.startsWith(filePrefix)) {
                    val content = it.readText()
                    if (content.isNotBlank()) {
                        result.add(content)
                    }
                }
            }

            // Skips the list delivery when nothing non-blank was found, but the deletion and the
            // null call below still run.
            if (result.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    externalListener.invoke(result)
                }
            }

            // Deletes every file with the prefix, including blank ones that were never delivered;
            // this runs only after the main-thread listener call has returned.
            allFiles?.forEach {
                if (it.name.startsWith(filePrefix)) {
                    it.delete()
                }
            }
            // This closing null call is made on the IO dispatcher, not on the main thread.
            externalListener.invoke(null)
        }
    }

    suspend fun storeNotificationPayloadJsonString(jsonString: String) {
        Logger.target.log(TAG, "storeNotificationPayloadJsonString")
        writeJsonFile("evrovio-plugin-notification-payload-", jsonString)
    }

    private suspend fun writeJsonFile(filePrefix: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            val stringHash = jsonString.hashCode()
            // The prefix already ends in a dash, so the name gets a double dash: hash 42 at millis
            // 1000 gives evrovio-plugin-notification-payload--42-1000.json. Storing the same
            // string twice in one millisecond reuses that name and overwrites the file.
            val fileName = "$filePrefix-$stringHash-${System.currentTimeMillis()}.json"
            val payloadFile = File(ensurePayloadDirectory(), fileName)

            FileWriter(payloadFile).use { streamWriter ->
                streamWriter.write(jsonString)
            }
        }
    }
}
