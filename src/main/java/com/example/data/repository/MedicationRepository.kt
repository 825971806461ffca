/*
 * Serves medication, schedule and dose-log data by passing reads straight through to the two DAOs
 * as Flows or suspend calls. The write methods chain several DAO calls: a medication is saved
 * first and its id is then stamped onto its schedules. Recording a dose writes a log keyed by
 * medication and scheduled time. It then changes the medication's stock only when the dose's
 * status moves into or out of TAKEN. Stock math uses the medication row read at the start of each
 * call.
 */
package com.example.data.repository

import com.example.data.local.DoseDao
import com.example.data.local.MedicationDao
import com.example.data.model.DoseLog
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import com.example.data.model.MedicationWithSchedules
import kotlinx.coroutines.flow.Flow

class MedicationRepository(
    private val medicationDao: MedicationDao,
    private val doseDao: DoseDao
) {
    // Medication flows
    val allMedications: Flow<List<Medication>> = medicationDao.getAllMedications()
    val activeMedications: Flow<List<Medication>> = medicationDao.getActiveMedications()
    val activeMedicationsWithSchedules: Flow<List<MedicationWithSchedules>> = medicationDao.getActiveMedicationsWithSchedules()

    // Dose log flows
    val allLogs: Flow<List<DoseLog>> = doseDao.getAllLogs()

    fun getLogsForDay(startOfDay: Long, endOfDay: Long): Flow<List<DoseLog>> =
        doseDao.getLogsForDay(startOfDay, endOfDay)

    fun getLogsForMedication(medicationId: Long): Flow<List<DoseLog>> =
        doseDao.getLogsForMedication(medicationId)

    // Medication actions
    suspend fun getMedicationById(id: Long): Medication? = medicationDao.getMedicationById(id)
    suspend fun getMedicationWithSchedulesById(id: Long): MedicationWithSchedules? =
        medicationDao.getMedicationWithSchedulesById(id)

    suspend fun insertMedicationWithSchedules(
        medication: Medication,
        schedules: List<MedicationSchedule>
    ): Long {
        // The id returned for the new medication row is copied into every schedule, so any
        // medicationId the caller set on a schedule is overwritten.
        val medId = medicationDao.insertMedication(medication)
        val scheduledList = schedules.map { it.copy(medicationId = medId) }
        medicationDao.insertSchedules(scheduledList)
        return medId
    }

    suspend fun updateMedicationWithSchedules(
        medication: Medication,
        schedules: List<MedicationSchedule>
    ) {
        medicationDao.updateMedication(medication)
        // Old schedules are deleted before inserting, so the given list replaces them entirely; an
        // empty list leaves the medication with no schedules.
        medicationDao.deleteSchedulesForMedication(medication.id)
        val scheduledList = schedules.map { it.copy(medicationId = medication.id) }
        medicationDao.insertSchedules(scheduledList)
    }

    suspend fun deleteMedication(medication: Medication) {
        medicationDao.deleteMedication(medication)
    }

    // Log / Dose actions
    suspend fun recordDoseAction(
        medicationId: Long,
        scheduleId: Long?,
        scheduledEpochMillis: Long,
        status: DoseStatus,
        notes: String = ""
    ) {
        // An unknown medication id returns silently, with no log written and no stock change.
        val medication = medicationDao.getMedicationById(medicationId) ?: return
        
        // Find existing log if any to avoid duplicates
        val existingLog = doseDao.getLogForDose(medicationId, scheduledEpochMillis)
        // This is read before the new log is written, so the stock step below can compare the old
        // status with the new one.
        val originalStatus = existingLog?.status

        // A new dose gets id 0L. A repeat action on the same medication and scheduled time reuses
        // the existing log's id instead of making a second entry.
        val log = DoseLog(
            id = existingLog?.id ?: 0L,
            medicationId = medicationId,
            scheduleId = scheduleId,
            medicationName = medication.name,
            dosage = medication.dosage,
            scheduledEpochMillis = scheduledEpochMillis,
            actionEpochMillis = System.currentTimeMillis(),
            status = status,
            notes = notes
        )
        doseDao.insertLog(log)

        // Decrement stock if status transitions to TAKEN
        if (status == DoseStatus.TAKEN && originalStatus != DoseStatus.TAKEN) {
            // Deduction happens only on a transition into TAKEN, so marking an already-TAKEN dose
            // as TAKEN again changes nothing. For example, stock 5 with pillsPerDose 2 becomes 3,
            // and stock 1 is clamped to 0 rather than -1.
            val newStock = (medication.totalStock - medication.pillsPerDose).coerceAtLeast(0)
            medicationDao.updateStock(medicationId, newStock)
        } else if (originalStatus == DoseStatus.TAKEN && status != DoseStatus.TAKEN) {
            // Restore stock if changing away from TAKEN
            val newStock = medication.totalStock + medication.pillsPerDose
            // The full pillsPerDose is added back even if the earlier deduction was clamped. For
            // example, stock 1 marked TAKEN drops to 0, then undoing it raises stock to 2.
            medicationDao.updateStock(medicationId, newStock)
        }
    }

    suspend fun refillStock(medicationId: Long, amount: Int) {
        medicationDao.refillStock(medicationId, amount)
    }

    suspend fun updateStock(medicationId: Long, newStock: Int) {
        medicationDao.updateStock(medicationId, newStock)
    }

    suspend fun deleteLog(log: DoseLog) {
        doseDao.deleteLog(log)
    }

    suspend fun deleteAllLogs() {
        doseDao.deleteAllLogs()
    }

    suspend fun clearAllData() {
        // Logs, then schedules, then medications are removed, so rows carrying a medicationId go
        // before the medications they point to.
        doseDao.deleteAllLogs()
        medicationDao.deleteAllSchedules()
        medicationDao.deleteAllMedications()
    }

    /**
     * Unlike recordDoseAction, this always inserts a fresh log with no schedule id, stamped now
     * for both times. It always deducts pillsPerDose, clamped at 0.
     */
    suspend fun recordPrnDose(medicationId: Long, notes: String = "As-Needed (PRN) dose") {
        val medication = medicationDao.getMedicationById(medicationId) ?: return
        val now = System.currentTimeMillis()
        val log = DoseLog(
            id = 0L,
            medicationId = medicationId,
            scheduleId = null,
            medicationName = medication.name,
            dosage = medication.dosage,
            scheduledEpochMillis = now,
            actionEpochMillis = now,
            status = DoseStatus.TAKEN,
            notes = notes
        )
        doseDao.insertLog(log)
        val newStock = (medication.totalStock - medication.pillsPerDose).coerceAtLeast(0)
        medicationDao.updateStock(medicationId, newStock)
    }

    suspend fun getAllEnabledSchedules(): List<MedicationSchedule> =
        medicationDao.getAllEnabledSchedules()
}
