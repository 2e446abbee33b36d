/*
 * String helpers: deleteFile treats the receiver as a path and logs failures instead of throwing;
 * writeTextFile overwrites filePath with the receiver's UTF-8 bytes.
 */
package app.util5

import logging.AppLogger
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths

internal fun String.deleteFile() {
    try {
        val filePath = Paths.get(this)
        Files.deleteIfExists(filePath)
    } catch (ex: Exception) {
        AppLogger.logError(ex)
    }
}

@Throws(IOException::class)
internal fun String.writeTextFile(filePath: String) {
    FileOutputStream(filePath).use { it.write(toByteArray(Charsets.UTF_8)) }
}
