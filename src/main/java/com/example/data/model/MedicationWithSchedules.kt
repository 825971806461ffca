package com.example.data.model

/**
 * Combined medication with its scheduled daily times
 */
data class MedicationWithSchedules(
    val medication: Medication,
    val schedules: List<MedicationSchedule>
)
