/*
 * Room database of WhitelistEntry rows, exposed as one process-wide instance that initialize must
 * create before getInstance is called.
 */
package com.lantavia.ids.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import dao.WhitelistDao
import whitelist.WhitelistEntry

@Database(entities = [WhitelistEntry::class], version = 1, exportSchema = false)
abstract class WhitelistDb : RoomDatabase() {

    abstract fun whitelistDao(): WhitelistDao

    companion object {
        @Volatile
        private var instance: WhitelistDb? = null

        fun getInstance(): WhitelistDb {
            // Throws NullPointerException if initialize has not run yet.
            return instance!!
        }

        fun initialize(context: Context) {
            // The volatile field and the second check inside the lock make sure only one database
            // is built when threads race.
            if (instance == null) {
                synchronized(WhitelistDb::class) {
                    if (instance == null) {
                        instance = Room.databaseBuilder(
                            context.applicationContext,
                            WhitelistDb::class.java,
                            "Whitelist.db"
                        )
                            .build()
                    }
                }
            }
        }
    }
}
