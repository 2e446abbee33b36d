/*
 * Room table row for one recorded event; its time defaults to the Joda clock's current
 * milliseconds when none is given.
 */
package com.lantavia.karma.cache

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.joda.time.DateTimeUtils

@Entity
data class Event(
    @ColumnInfo(name = "event_name") val name: String,
    @ColumnInfo(name = "event_time") val time: Long = DateTimeUtils.currentTimeMillis(),
    @ColumnInfo(name = "extra") val extra: String? = null,
) {
    /**
     * Left at zero, Room assigns the next key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @NonNull
    var id: Int = 0
}
