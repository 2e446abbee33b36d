package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import whitelist.WhitelistEntry

@Dao
interface WhitelistDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: WhitelistEntry)

    @Query("SELECT * FROM whitelist")
    fun getAll(): List<WhitelistEntry>

    @Query("DELETE FROM whitelist WHERE domain = :domain")
    fun remove(domain: String)

    /** Drops every whitelist entry (web protection's cleanup). */
    @Query("DELETE FROM whitelist")
    fun dropEvents()
}
