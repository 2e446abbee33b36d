/*
 * Maps a DataStore file name to a path under the app's files directory.
 */
package app.datastore

import android.content.Context
import java.io.File

fun Context.datastoreFile(fileName: String): File {
    return File(applicationContext.filesDir, "datastore/${fileName}")
}
