/*
 * Path helpers: the text after the last slash (empty if there is none), and the file's byte
 * length.
 */
package app.scan2

import java.io.File

fun getFileName(filePath: String): String {
    val slashIndex = filePath.lastIndexOf("/")
    return if (-1 != slashIndex) filePath.substring(slashIndex + 1) else ""
}

fun getFileSize(pathName: String) = File(pathName).length()
