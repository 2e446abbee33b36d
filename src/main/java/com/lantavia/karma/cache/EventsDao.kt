/*
 * Room queries over the Event table for inserting, deleting by name and time, selecting by name or
 * by a time cutoff, and clearing it.
 */
package com.lantavia.karma.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EventsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEvent(event: Event)

    /**
     * LIKE treats % and _ in eventName as wildcards, so one call can delete events with several
     * names.
     */
    @Query("DELETE FROM Event WHERE event_name LIKE :eventName AND event_time = :eventTime")
    fun deleteEvent(eventName: String, eventTime: Long)

    @Query("SELECT * FROM Event WHERE event_name LIKE :eventName")
    fun getEventsByName(eventName: String?): List<Event>

    @Query("SELECT * FROM Event WHERE event_time <= :timestamp")
    fun getEventsList(timestamp: Long): List<Event>

    @Query("DELETE FROM Event")
    fun dropEvents()
}
