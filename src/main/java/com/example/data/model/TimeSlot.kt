/*
 * Names four day periods, each with a display title and a span of hours.
 */
package com.example.data.model

enum class TimeSlot(
    val title: String,
    val startHour: Int,
    val endHour: Int
) {
    MORNING("Morning", 6, 12),
    AFTERNOON("Afternoon", 12, 17),
    EVENING("Evening", 17, 21),
    /**
     * The start hour is later than the end hour, so this span wraps past midnight.
     */
    NIGHT("Night / Bedtime", 21, 6)
}
