package whitelist

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A whitelisted domain and the time (milliseconds) its whitelisting expires. */
@Entity(tableName = "whitelist")
data class WhitelistEntry(
    @PrimaryKey val domain: String,
    val timeout: Long
)
