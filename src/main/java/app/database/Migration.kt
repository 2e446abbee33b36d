package app.database

import androidx.sqlite.db.SupportSQLiteDatabase as SupportDatabase

/**
 * Base class for a database migration.
 *
 * Each migration can move from a start version to an end version.
 *
 * @param startVersion The start version of the database.
 * @param endVersion The end version of the database after this migration is applied.
 */
abstract class Migration constructor(
    @JvmField val startVersion: Int,
    @JvmField val endVersion: Int,
) {
    /**
     * Should run the necessary migrations.
     *
     * @param db The database instance
     */
    abstract fun migrate(db: SupportDatabase)
}
