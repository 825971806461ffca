package com.example.data.model

data class MedicationSchedule(
    val id: Long = 0,
    val medicationId: Long,       // Parent Medication ID
    val timeHour: Int,            // Hour of day (0-23)
    val timeMinute: Int,          // Minute (0-59)
    val doseAmount: String = "1 dose", // Individual dose size (e.g. "1 tablet", "5ml")
    val daysOfWeek: String = "1,2,3,4,5,6,7", // Stored as comma separated day codes
    val isEnabled: Boolean = true
) {
    fun getFormattedTime(): String {
        // Hours 0 and 12 both show as 12, so hour 0 reads 12 AM and hour 15 reads 3 PM.
        val hour12 = if (timeHour % 12 == 0) 12 else timeHour % 12
        val amPm = if (timeHour < 12) "AM" else "PM"
        val minutesStr = String.format("%02d", timeMinute)
        return "$hour12:$minutesStr $amPm"
    }

    fun getTimeSlot(): TimeSlot {
        // Hours 21-23 and 0-5 both fall through to NIGHT.
        return when (timeHour) {
            in 6..11 -> TimeSlot.MORNING
            in 12..16 -> TimeSlot.AFTERNOON
            in 17..20 -> TimeSlot.EVENING
            else -> TimeSlot.NIGHT
        }
    }
}
