/*
 * Lazily builds one process-wide Room database of PopRow rows, named pop.db, and hands out its
 * PopDao.
 */
package com.galbenex.pop

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PopRow::class], version = 1, exportSchema = false)
abstract class PopDb : RoomDatabase() {
    abstract fun dao(): PopDao

    companion object {
        @Volatile
        private var instance: PopDb? = null

        fun get(context: Context): PopDb =
            instance ?: synchronized(this) {
                // The second null check inside the lock makes two racing first callers build only
                // one database; applicationContext keeps it from holding an Activity.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    PopDb::class.java,
                    "pop.db",
                ).allowMainThreadQueries()
                    .build()
                    .also { instance = it }
            }
    }
}
