/*
 * Exposes medications, schedules and dose logs from the repository as StateFlows and derives the
 * dose list for a selected day, the low-stock list and adherence statistics by combining those
 * flows. Changing the selected date recomputes the dose list, and the adherence stats are
 * recomputed from it. The low-stock list reapplies its filter to the medication list whenever
 * either medication stream emits. Each user action launches a coroutine in viewModelScope that
 * first writes through the repository and then, where needed, reads the stored rows back before
 * scheduling or cancelling alarms or showing a refill notification.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.DoseGuardApp
import com.example.alarm.AlarmScheduler
import com.example.alarm.NotificationHelper
import com.example.data.model.DoseLog
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.model.MedicationSchedule
import com.example.data.model.MedicationWithSchedules
import com.example.data.model.ScheduledDoseItem
import com.example.data.repository.MedicationRepository
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Must be created with the app's DoseGuardApp as its Application, because the repository is taken
 * from it by a cast that throws on any other Application type.
 */
class MedicationViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: MedicationRepository = (application as DoseGuardApp).repository

    // Streams
    val allMedications: StateFlow<List<Medication>> = repository.allMedications
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With WhileSubscribed(5000), each stream keeps its upstream collection alive for five seconds
     * after the last collector stops, so a brief gap such as a screen rotation does not restart
     * the query. Each stream holds its initial empty list until the first emission.
     */
    val activeMedicationsWithSchedules: StateFlow<List<MedicationWithSchedules>> = repository.activeMedicationsWithSchedules
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allLogs: StateFlow<List<DoseLog>> = repository.allLogs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Selected date (start of day in milliseconds)
    private val _selectedDate = MutableStateFlow(getStartOfDay(System.currentTimeMillis()))
    /**
     * Read-only view of the selected date, which is always stored as local midnight so it lines up
     * with the day boundaries used when building the dose list.
     */
    val selectedDate: StateFlow<Long> = _selectedDate

    // Dynamically updated doses for selected date (filtered by days of week, active state, and merged with any log/status logged)
    val dosesForSelectedDate: StateFlow<List<ScheduledDoseItem>> = combine(
        activeMedicationsWithSchedules,
        allLogs,
        _selectedDate
    ) { meds, logs, date ->
        calculateDosesForDate(meds, logs, date)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Inventory alerts: active medications with refill alerts enabled and stock <= threshold
    val lowStockMedications: StateFlow<List<Medication>> = combine(
        allMedications,
        activeMedicationsWithSchedules
    ) { allMeds, _ ->
        allMeds.filter { it.isActive && it.refillAlertEnabled && it.totalStock <= it.refillThreshold }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Historical Adherence Stats
    val adherenceStats: StateFlow<AdherenceStats> = combine(
        allLogs,
        dosesForSelectedDate
    ) { logs, todayDoses ->
        calculateAdherenceStats(logs, todayDoses)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AdherenceStats())

    // Calendar/Day Controls
    fun setSelectedDate(dateMillis: Long) {
        // Normalises any timestamp to the start of its local day, so 15:30 on a given date and
        // 00:00 on that date select the same day.
        _selectedDate.value = getStartOfDay(dateMillis)
    }

    fun selectPreviousDay() {
        // Calendar arithmetic on DAY_OF_YEAR rolls over month and year ends, for example from
        // January 1 back to December 31. The result is normalised to midnight again afterwards.
        val cal = Calendar.getInstance()
        cal.timeInMillis = _selectedDate.value
        cal.add(Calendar.DAY_OF_YEAR, -1)
        _selectedDate.value = getStartOfDay(cal.timeInMillis)
    }

    fun selectNextDay() {
        val cal = Calendar.getInstance()
        cal.timeInMillis = _selectedDate.value
        cal.add(Calendar.DAY_OF_YEAR, 1)
        _selectedDate.value = getStartOfDay(cal.timeInMillis)
    }

    fun selectToday() {
        _selectedDate.value = getStartOfDay(System.currentTimeMillis())
    }

    // Medication logging actions
    fun recordDoseStatus(dose: ScheduledDoseItem, status: DoseStatus, notes: String = "") {
        // Runs asynchronously, so the caller returns before the log is written.
        viewModelScope.launch {
            repository.recordDoseAction(
                medicationId = dose.medication.id,
                scheduleId = dose.schedule.id,
                scheduledEpochMillis = dose.scheduledEpochMillis,
                status = status,
                notes = notes
            )
            
            // If logged as taken, check for refill alert
            if (status == DoseStatus.TAKEN) {
                // The medication is read back after the write so the refill check uses the stock
                // as currently stored rather than the copy held in the dose item.
                val med = repository.getMedicationById(dose.medication.id)
                // Uses the same stock test as the low-stock list but does not check isActive.
                if (med != null && med.refillAlertEnabled && med.totalStock <= med.refillThreshold) {
                    NotificationHelper.showRefillAlert(getApplication(), med.id, med.name, med.totalStock, med.refillThreshold)
                }
            }
        }
    }

    // One-tap "Took All Due Now" quick action for all currently pending/due doses in selected date!
    fun takeAllDueNow() {
        viewModelScope.launch {
            // Works on the current cached value of the dose list, so only doses for the selected
            // date are considered, whichever day that is.
            val currentDoses = dosesForSelectedDate.value
            val dueNowPending = currentDoses.filter { it.isDueNow() && it.getStatus() == DoseStatus.PENDING }
            
            // Doses are written one after another in a single coroutine. Unlike recordDoseStatus,
            // no refill alert check follows.
            for (dose in dueNowPending) {
                repository.recordDoseAction(
                    medicationId = dose.medication.id,
                    scheduleId = dose.schedule.id,
                    scheduledEpochMillis = dose.scheduledEpochMillis,
                    status = DoseStatus.TAKEN,
                    notes = "Marked taken via Take All"
                )
            }
        }
    }

    // Snooze a dose (10 min default)
    fun snoozeDose(dose: ScheduledDoseItem, minutes: Int = 10) {
        viewModelScope.launch {
            repository.recordDoseAction(
                medicationId = dose.medication.id,
                scheduleId = dose.schedule.id,
                scheduledEpochMillis = dose.scheduledEpochMillis,
                status = DoseStatus.SNOOZED,
                notes = "Snoozed for $minutes minutes"
            )
            // The snooze length is converted to milliseconds, for example 10 minutes gives 10 × 60
            // × 1000 = 600000. The log is written before the alarm is set.
            AlarmScheduler.scheduleSnoozeAlarm(
                context = getApplication(),
                medicationId = dose.medication.id,
                scheduleId = dose.schedule.id,
                snoozeDurationMillis = minutes * 60 * 1000L
            )
        }
    }

    // CRUD Operations for Medications
    fun saveMedication(medication: Medication, schedules: List<MedicationSchedule>) {
        viewModelScope.launch {
            // A zero id marks a medication that has not been stored yet, so it takes the insert
            // branch below.
            if (medication.id != 0L) {
                repository.updateMedicationWithSchedules(medication, schedules)
                // Re-sync alarms against the saved schedules
                val savedWithSchedules = repository.getMedicationWithSchedulesById(medication.id)
                // Schedules are read back after the update so alarms are keyed by their stored
                // ids. The schedules passed in are used only if the read returns null.
                val schedulesToSync = savedWithSchedules?.schedules ?: schedules
                for (s in schedulesToSync) {
                    // On update, a disabled schedule or an inactive medication cancels that
                    // schedule's alarm, so alarms left over from earlier settings are cleared.
                    if (s.isEnabled && medication.isActive) {
                        AlarmScheduler.scheduleDoseAlarm(getApplication(), medication.id, s)
                    } else {
                        AlarmScheduler.cancelDoseAlarm(getApplication(), medication.id, s.id)
                    }
                }
            } else {
                // The insert returns the new id, which is used for alarm keys because
                // medication.id is still zero here. Only enabled schedules get alarms, and nothing
                // is cancelled on this path.
                val generatedId = repository.insertMedicationWithSchedules(medication, schedules)
                // Immediately set alarms!
                val savedWithSchedules = repository.getMedicationWithSchedulesById(generatedId)
                val schedulesToSchedule = savedWithSchedules?.schedules ?: schedules
                for (s in schedulesToSchedule) {
                    if (s.isEnabled) {
                        AlarmScheduler.scheduleDoseAlarm(getApplication(), generatedId, s)
                    }
                }
            }
        }
    }

    fun deleteMedication(medication: Medication) {
        viewModelScope.launch {
            // Cancel all schedules associated before deleting!
            val existing = repository.getMedicationWithSchedulesById(medication.id)
            // Alarms are cancelled before the delete because the schedule ids can only be read
            // while the rows still exist.
            for (s in existing?.schedules ?: emptyList()) {
                AlarmScheduler.cancelDoseAlarm(getApplication(), medication.id, s.id)
            }
            repository.deleteMedication(medication)
        }
    }

    fun toggleMedicationActive(medication: Medication) {
        viewModelScope.launch {
            // Only the active flag changes. The stored schedules are read back and passed
            // unchanged so the update keeps them.
            val updated = medication.copy(isActive = !medication.isActive)
            val existing = repository.getMedicationWithSchedulesById(medication.id)
            repository.updateMedicationWithSchedules(updated, existing?.schedules ?: emptyList())
            
            // Resync alarms
            val updatedWithSchedules = repository.getMedicationWithSchedulesById(medication.id)
            // Alarms are set only when the medication is now active and the schedule is enabled.
            // All other schedules have their alarms cancelled.
            for (s in updatedWithSchedules?.schedules ?: emptyList()) {
                if (updated.isActive && s.isEnabled) {
                    AlarmScheduler.scheduleDoseAlarm(getApplication(), medication.id, s)
                } else {
                    AlarmScheduler.cancelDoseAlarm(getApplication(), medication.id, s.id)
                }
            }
        }
    }

    fun refillStock(medicationId: Long, amount: Int) {
        viewModelScope.launch {
            repository.refillStock(medicationId, amount)
        }
    }

    fun updateStock(medicationId: Long, newStock: Int) {
        viewModelScope.launch {
            repository.updateStock(medicationId, newStock)
        }
    }

    // Log Management
    fun deleteLog(log: DoseLog) {
        viewModelScope.launch {
            repository.deleteLog(log)
        }
    }

    fun deleteAllLogs() {
        viewModelScope.launch {
            repository.deleteAllLogs()
        }
    }

    fun clearAllData() {
        viewModelScope.launch {
            repository.clearAllData()
        }
    }

    // PRN Override
    fun recordPrnDose(medicationId: Long, notes: String = "As-Needed (PRN) dose") {
        // Records a dose outside any schedule, then reads the medication back and runs the same
        // refill check as for a taken dose.
        viewModelScope.launch {
            repository.recordPrnDose(medicationId, notes)
            
            // Sync refill alert
            val med = repository.getMedicationById(medicationId)
            if (med != null && med.refillAlertEnabled && med.totalStock <= med.refillThreshold) {
                NotificationHelper.showRefillAlert(getApplication(), med.id, med.name, med.totalStock, med.refillThreshold)
            }
        }
    }

    // Test fire an alarm for the user
    fun triggerTestAlarm(dose: ScheduledDoseItem) {
        // Runs directly on the caller's thread and writes no log. It uses the current time as the
        // scheduled time so the reminder appears immediately.
        NotificationHelper.showMedicationReminder(
            context = getApplication(),
            medicationId = dose.medication.id,
            scheduleId = dose.schedule.id,
            scheduledEpochMillis = System.currentTimeMillis(),
            medicationName = dose.medication.name,
            dosage = dose.medication.dosage,
            form = dose.medication.form.displayName,
            instructions = dose.medication.instructions.label
        )
    }

    // --- Helper Functions ---
    companion object {
        /**
         * Uses the default time zone and locale through Calendar.getInstance.
         */
        fun getStartOfDay(epochMillis: Long): Long {
            val cal = Calendar.getInstance()
            cal.timeInMillis = epochMillis
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }
    }

    private fun calculateDosesForDate(
        medsWithSchedules: List<MedicationWithSchedules>,
        allLogs: List<DoseLog>,
        selectedDateMillis: Long
    ): List<ScheduledDoseItem> {
        // The dose list is built by expanding every enabled schedule of every active medication
        // that falls on this weekday into a concrete time on that day, then pairing it with a
        // matching log if one exists.
        val cal = Calendar.getInstance().apply { timeInMillis = selectedDateMillis }
        // Calendar constants: SUNDAY = 1, MONDAY = 2, ..., SATURDAY = 7
        // We define 1 = Mon, 2 = Tue, ..., 7 = Sun
        val dayOfWeekInt = when (cal.get(Calendar.DAY_OF_WEEK)) {
            // Maps Calendar's Sunday-first numbering to the Monday-first 1–7 numbering stored in
            // daysOfWeek, so Wednesday (4) becomes 3.
            Calendar.MONDAY -> 1
            Calendar.TUESDAY -> 2
            Calendar.WEDNESDAY -> 3
            Calendar.THURSDAY -> 4
            Calendar.FRIDAY -> 5
            Calendar.SATURDAY -> 6
            Calendar.SUNDAY -> 7
            else -> 1
        }

        val startOfDay = getStartOfDay(selectedDateMillis)
        // The window runs from midnight to midnight plus 86,399,999 ms, a fixed 24-hour span.
        val endOfDay = startOfDay + 24 * 60 * 60 * 1000L - 1L // end of calendar day

        val list = mutableListOf<ScheduledDoseItem>()

        for (mws in medsWithSchedules) {
            val med = mws.medication
            // Inactive medications are skipped here even though the source stream is already named
            // for active medications.
            if (!med.isActive) continue
            
            for (schedule in mws.schedules) {
                if (!schedule.isEnabled) continue
                
                // Parse days of week
                val activeDays = schedule.daysOfWeek.split(",")
                    .mapNotNull { it.trim().toIntOrNull() }
                
                // default to all days if no valid day numbers were parsed
                val resolvedDays = if (activeDays.isEmpty()) listOf(1, 2, 3, 4, 5, 6, 7) else activeDays
                
                // daysOfWeek such as "1, 3,5" parses to [1, 3, 5], and entries that are not
                // numbers are dropped. An empty or wholly unparsable string means every day, so a
                // Wednesday (3) matches in both cases.
                if (resolvedDays.contains(dayOfWeekInt)) {
                    // Calculate the scheduled epoch millis for this dose on this day
                    val scheduledCal = Calendar.getInstance().apply {
                        // The schedule's hour and minute are applied to the selected day's
                        // midnight. For example, 8 and 30 give 08:30 on that date.
                        timeInMillis = startOfDay
                        set(Calendar.HOUR_OF_DAY, schedule.timeHour)
                        set(Calendar.MINUTE, schedule.timeMinute)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // A log matches on the exact scheduled time, or on the same schedule anywhere
                    // within the day, so a log stored under a different time that day still
                    // attaches. firstOrNull takes the first such log in the list's order.
                    val scheduledMillis = scheduledCal.timeInMillis

                    // Check for any existing dose log for this medicine/schedule at this exact time or day
                    val matchingLog = allLogs.firstOrNull { log ->
                        log.medicationId == med.id && (
                                log.scheduledEpochMillis == scheduledMillis ||
                                        (log.scheduledEpochMillis in startOfDay..endOfDay && log.scheduleId == schedule.id)
                                )
                    }

                    list.add(
                        ScheduledDoseItem(
                            medication = med,
                            schedule = schedule,
                            scheduledEpochMillis = scheduledMillis,
                            log = matchingLog
                        )
                    )
                }
            }
        }

        // Doses are returned in chronological order for display.
        return list.sortedBy { it.scheduledEpochMillis }
    }

    private fun calculateAdherenceStats(logs: List<DoseLog>, todayDoses: List<ScheduledDoseItem>): AdherenceStats {
        // Counts span every log, not just the selected day. Logs with other statuses, such as
        // SNOOZED, are left out of the total.
        val takenCount = logs.count { it.status == DoseStatus.TAKEN }
        val skippedCount = logs.count { it.status == DoseStatus.SKIPPED }
        val missedCount = logs.count { it.status == DoseStatus.MISSED }
        val totalDoses = takenCount + skippedCount + missedCount

        // For example, 7 taken, 2 skipped and 1 missed gives 70. The result is truncated, so 2 of
        // 3 gives 66. With no counted logs, the rate falls back to the share of the selected day's
        // doses taken, or 100 if there are none.
        val adherenceRate = if (totalDoses > 0) {
            (takenCount.toDouble() / totalDoses.toDouble() * 100.0).toInt()
        } else {
            if (todayDoses.isEmpty()) 100 else {
                val todayTaken = todayDoses.count { it.isTaken() }
                (todayTaken.toDouble() / todayDoses.size.toDouble() * 100.0).toInt()
            }
        }

        // Calculate consecutive adherence streak in days from days with taken doses
        val sortedTakenDays = logs.filter { it.status == DoseStatus.TAKEN }
            .map { getStartOfDay(it.scheduledEpochMillis) }
            .distinct()
            .sortedDescending()

        // The streak counts back from today over distinct days with a taken dose. Only the first
        // match may be yesterday, so a streak survives while today is still untaken. Taken days of
        // today, yesterday and three days ago give a streak of 2.
        var streak = 0
        var currentDayCheck = getStartOfDay(System.currentTimeMillis())
        
        for (day in sortedTakenDays) {
            if (day == currentDayCheck || (streak == 0 && day == currentDayCheck - 24 * 60 * 60 * 1000L)) {
                streak++
                currentDayCheck = day - 24 * 60 * 60 * 1000L
            } else {
                break // streak is broken
            }
        }

        // The total is raised to at least the number of doses on the selected date. The streak is
        // raised to 1 when any dose on the selected date is taken, even if that date is not today.
        return AdherenceStats(
            totalDoses = totalDoses.coerceAtLeast(todayDoses.size),
            takenDoses = takenCount,
            skippedDoses = skippedCount,
            missedDoses = missedCount,
            adherencePercent = adherenceRate,
            streakDays = streak.coerceAtLeast(if (todayDoses.any { it.isTaken() }) 1 else 0)
        )
    }
}
