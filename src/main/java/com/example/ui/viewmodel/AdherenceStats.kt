package com.example.ui.viewmodel

/**
 * Adherence over the logged doses, as calculateAdherenceStats counts them; the defaults describe
 * nothing logged yet.
 */
data class AdherenceStats(
    val totalDoses: Int = 0,
    val takenDoses: Int = 0,
    val skippedDoses: Int = 0,
    val missedDoses: Int = 0,
    val adherencePercent: Int = 100,
    val streakDays: Int = 0
)
