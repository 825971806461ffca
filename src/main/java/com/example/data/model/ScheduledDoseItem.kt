package com.example.data.model

/**
 * A single scheduled dose of a medication with its optional log entry
 */
data class ScheduledDoseItem(
    val medication: Medication,
    val schedule: MedicationSchedule,
    val scheduledEpochMillis: Long,
    val log: DoseLog? = null
) {
    fun getStatus(): DoseStatus {
        // A logged status always wins over the time-based guess.
        if (log != null) return log.status
        val now = System.currentTimeMillis()
        return if (now > scheduledEpochMillis + 3600 * 1000) {
            DoseStatus.MISSED // Consider missed if over an hour overdue without log
        } else {
            DoseStatus.PENDING
        }
    }

    fun isTaken(): Boolean = getStatus() == DoseStatus.TAKEN

    fun isDueNow(): Boolean {
        val now = System.currentTimeMillis()
        val stat = getStatus()
        // Due from 15 minutes before the scheduled time until the dose turns missed an hour after
        // it.
        return stat == DoseStatus.PENDING && now >= scheduledEpochMillis - 15 * 60 * 1000 // Ready to take
    }
}
