package app.database

import app.sqlite.SupportDatabase

interface DatabaseCallback {
    /**
     * Empty default, so implementers override only the hooks they need.
     */
    fun onOpen(db: SupportDatabase) {}
}
