/*
 * Declares the reads and writes on dose_logs. The three list reads return Flows sorted newest
 * scheduled time first and re-run when the table changes, while getLogForDose is a one-shot
 * suspend lookup.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.DoseLog
import kotlinx.coroutines.flow.Flow

@Dao
interface DoseDao {
    @Query("SELECT * FROM dose_logs ORDER BY scheduledEpochMillis DESC")
    fun getAllLogs(): Flow<List<DoseLog>>

    /**
     * Both bounds compare against scheduledEpochMillis, not actionEpochMillis, so a dose acted on
     * late still lists under the day it was due.
     */
    @Query("SELECT * FROM dose_logs WHERE scheduledEpochMillis BETWEEN :startOfDay AND :endOfDay ORDER BY scheduledEpochMillis DESC")
    fun getLogsForDay(startOfDay: Long, endOfDay: Long): Flow<List<DoseLog>>

    @Query("SELECT * FROM dose_logs WHERE medicationId = :medicationId ORDER BY scheduledEpochMillis DESC")
    fun getLogsForMedication(medicationId: Long): Flow<List<DoseLog>>

    @Query("SELECT * FROM dose_logs WHERE medicationId = :medicationId AND scheduledEpochMillis = :scheduledEpochMillis LIMIT 1")
    suspend fun getLogForDose(medicationId: Long, scheduledEpochMillis: Long): DoseLog?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: DoseLog): Long

    @Delete
    suspend fun deleteLog(log: DoseLog)

    @Query("DELETE FROM dose_logs")
    suspend fun deleteAllLogs()
}
