/*
 * Declares the Room database for medications, their schedules and dose logs, and keeps one
 * instance per process in INSTANCE. Callers reach the tables only through medicationDao and
 * doseDao.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.DoseLog
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import kotlinx.coroutines.CoroutineScope

@Database(
    entities = [Medication::class, MedicationSchedule::class, DoseLog::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun medicationDao(): MedicationDao
    abstract fun doseDao(): DoseDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Returns the one shared database, built on first call. Room finds AppDatabase_Impl by name.
         */
        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the database from holding on to an Activity that may be
                // passed in as context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "medication_database"
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
