/*
 * Exercises MedicationRepository against the Room database, which freshApp resets before every
 * test. It covers medications stored with their schedules, the by-id lookup and the
 * active-medication flow. It also covers dose logging that updates rather than duplicates, stock
 * deducted and returned, PRN doses and clearing every table. Repository calls are suspending, so
 * each test runs in runBlocking and reads flows with first().
 */
package com.example.data

import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import com.example.data.repository.MedicationRepository
import com.example.freshApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomRepositoryTest {
    /**
     * A fixed time shared by repeated calls, so that they address the same dose.
     */
    private val doseTime = 1_700_000_000_000L
    private lateinit var repo: MedicationRepository

    @Before
    fun setUp() {
        repo = freshApp().repository
    }

    /**
     * Stock 10 with 2 pills per dose makes each deduction visible as 10 → 8. The schedules'
     * medicationId 0 is replaced with the new id on insert, as the first test checks.
     */
    private suspend fun addMedication(stock: Int = 10, pillsPerDose: Int = 2): Long =
        repo.insertMedicationWithSchedules(
            Medication(name = "Testamol", dosage = "5 mg", totalStock = stock, pillsPerDose = pillsPerDose),
            listOf(
                MedicationSchedule(medicationId = 0, timeHour = 8, timeMinute = 0),
                MedicationSchedule(medicationId = 0, timeHour = 20, timeMinute = 30)
            )
        )

    private suspend fun stockOf(id: Long): Int = repo.getMedicationById(id)!!.totalStock

    // Medications with schedules

    @Test
    fun medicationIsReadBackWithItsSchedules() = runBlocking {
        val id = addMedication()
        val byId = repo.getMedicationWithSchedulesById(id)!!
        assertEquals("Testamol", byId.medication.name)
        // Sorting by hour keeps the check independent of the order in which the schedules come
        // back.
        assertEquals(listOf(8 to 0, 20 to 30), byId.schedules.map { it.timeHour to it.timeMinute }.sortedBy { it.first })
        assertTrue(byId.schedules.all { it.medicationId == id })
        assertNull(repo.getMedicationWithSchedulesById(id + 1000))

        // A new medication counts as active, so it must be the only entry in the active flow,
        // carrying the same schedule ids.
        val active = repo.activeMedicationsWithSchedules.first().single()
        assertEquals(id, active.medication.id)
        assertEquals(byId.schedules.map { it.id }.toSet(), active.schedules.map { it.id }.toSet())
    }

    // Dose logs and stock

    @Test
    fun takingTwiceAtSameTimeKeepsOneLogAndDeductsOnce() = runBlocking {
        val id = addMedication(stock = 10, pillsPerDose = 2)
        // Both calls name the same medication and time, so the second updates the one log and the
        // stock drops only once: 10 − 2 = 8, not 6.
        repo.recordDoseAction(id, null, doseTime, DoseStatus.TAKEN)
        repo.recordDoseAction(id, null, doseTime, DoseStatus.TAKEN)
        assertEquals(1, repo.allLogs.first().size)
        assertEquals(8, stockOf(id))
    }

    @Test
    fun skippingATakenDoseGivesStockBack() = runBlocking {
        val id = addMedication(stock = 10, pillsPerDose = 2)
        repo.recordDoseAction(id, null, doseTime, DoseStatus.TAKEN)
        // Skipping the same dose replaces the log's status and notes and returns the 2 pills: 10 →
        // 8 → 10.
        repo.recordDoseAction(id, null, doseTime, DoseStatus.SKIPPED, "felt sick")
        val log = repo.allLogs.first().single()
        assertEquals(DoseStatus.SKIPPED, log.status)
        assertEquals("felt sick", log.notes)
        assertEquals(10, stockOf(id))
    }

    @Test
    fun prnDoseIsLoggedAndDeductsStock() = runBlocking {
        val id = addMedication(stock = 10, pillsPerDose = 2)
        // A PRN dose has no schedule, is logged as TAKEN and deducts pills per dose: 10 − 2 = 8.
        repo.recordPrnDose(id, "headache")
        val log = repo.getLogsForMedication(id).first().single()
        assertEquals(DoseStatus.TAKEN, log.status)
        assertNull(log.scheduleId)
        assertEquals("headache", log.notes)
        assertEquals(8, stockOf(id))
    }

    // Clearing

    @Test
    fun clearAllDataEmptiesAllThreeTables() = runBlocking {
        val id = addMedication()
        repo.recordDoseAction(id, null, doseTime, DoseStatus.TAKEN)
        // After clearing, medications, enabled schedules and logs must all be empty.
        repo.clearAllData()
        assertTrue(repo.allMedications.first().isEmpty())
        assertTrue(repo.getAllEnabledSchedules().isEmpty())
        assertTrue(repo.allLogs.first().isEmpty())
    }
}
