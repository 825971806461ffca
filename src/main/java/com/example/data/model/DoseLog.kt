/*
 * Holds one recorded action on a dose, with both its scheduled and actual times.
 */
package com.example.data.model

/**
 * By default the action is stamped with the clock at construction and marked TAKEN.
 */
data class DoseLog(
    val id: Long = 0,
    val medicationId: Long,
    val scheduleId: Long? = null,
    val medicationName: String,
    val dosage: String,
    val scheduledEpochMillis: Long,
    val actionEpochMillis: Long = System.currentTimeMillis(),
    val status: DoseStatus = DoseStatus.TAKEN,
    val notes: String = ""
)
