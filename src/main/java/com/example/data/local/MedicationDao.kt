/*
 * Declares the reads and writes for medications and medication_schedules. The two plain medication
 * lists are Flows sorted by name. The reads that return a medication with its schedules run in a
 * transaction, and the stock changes are single UPDATE statements that touch only totalStock.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import com.example.data.model.MedicationWithSchedules
import kotlinx.coroutines.flow.Flow

@Dao
interface MedicationDao {
    /**
     * REPLACE on an id already in the table deletes that row and inserts the new one under the
     * same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedication(medication: Medication): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSchedule(schedule: MedicationSchedule): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSchedules(schedules: List<MedicationSchedule>)

    /**
     * Removes the medications row only; its schedules and dose logs stay until they are removed
     * separately.
     */
    @Delete
    suspend fun deleteMedication(medication: Medication)

    @Update
    suspend fun updateMedication(medication: Medication)

    @Query("SELECT * FROM medications ORDER BY name ASC")
    fun getAllMedications(): Flow<List<Medication>>

    @Query("SELECT * FROM medications WHERE isActive = 1 ORDER BY name ASC")
    fun getActiveMedications(): Flow<List<Medication>>

    @Transaction
    @Query("SELECT * FROM medications WHERE isActive = 1")
    fun getActiveMedicationsWithSchedules(): Flow<List<MedicationWithSchedules>>

    @Transaction
    @Query("SELECT * FROM medications WHERE id = :id")
    suspend fun getMedicationWithSchedulesById(id: Long): MedicationWithSchedules?

    @Query("SELECT * FROM medications WHERE id = :id")
    suspend fun getMedicationById(id: Long): Medication?

    @Query("SELECT * FROM medication_schedules WHERE medicationId = :medicationId")
    suspend fun getSchedulesForMedication(medicationId: Long): List<MedicationSchedule>

    @Query("SELECT * FROM medication_schedules WHERE isEnabled = 1")
    suspend fun getAllEnabledSchedules(): List<MedicationSchedule>

    @Query("UPDATE medications SET totalStock = :newStock WHERE id = :id")
    suspend fun updateStock(id: Long, newStock: Int)

    /**
     * The addition happens in SQL, so no prior read is needed. For example, a stock of 5 with an
     * amount of 30 becomes 35.
     */
    @Query("UPDATE medications SET totalStock = totalStock + :amount WHERE id = :id")
    suspend fun refillStock(id: Long, amount: Int)

    @Query("DELETE FROM medication_schedules WHERE medicationId = :medicationId")
    suspend fun deleteSchedulesForMedication(medicationId: Long)

    @Query("DELETE FROM medications")
    suspend fun deleteAllMedications()

    @Query("DELETE FROM medication_schedules")
    suspend fun deleteAllSchedules()
}
