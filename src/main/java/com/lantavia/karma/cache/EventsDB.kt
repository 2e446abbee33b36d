/*
 * Holds one process-wide Room database of Event rows, built lazily by init and read through
 * getInstance. init must run first, or the !! in getInstance throws a NullPointerException.
 */
package com.lantavia.karma.cache

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Event::class], version = 1, exportSchema = false)
abstract class EventsDB : RoomDatabase() {

    abstract fun eventsDao(): EventsDao

    companion object {

        /**
         * Volatile makes an instance written inside the lock visible to threads that read it
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: EventsDB? = null

        @JvmStatic
        fun init(context: Context) {
            if (INSTANCE == null) {
                synchronized(EventsDB::class) {
                    // The second check stops two callers racing past the first one from both
                    // building a database.
                    if (INSTANCE == null) {
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            EventsDB::class.java, "KarmaEvents.db"
                        ).build()
                    }
                }
            }
        }

        @JvmStatic
        fun getInstance(): EventsDB {
            return INSTANCE!!
        }
    }
}
