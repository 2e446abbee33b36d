/*
 * Callback interface whose onOpen hook does nothing with the opened database by default.
 */
package app.database

import androidx.sqlite.db.SupportSQLiteDatabase as SupportDatabase

interface DatabaseCallback {
    fun onOpen(db: SupportDatabase) {}
}
