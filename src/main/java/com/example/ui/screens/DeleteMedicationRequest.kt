package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.Medication
import com.example.data.model.MedicationWithSchedules

/** Marks the given medication as pending deletion. */
internal fun deleteMedicationRequest(
    medWithSchedule: MedicationWithSchedules,
    deletingMedication: MutableState<Medication?>
): () -> Unit = {
    deletingMedication.value = medWithSchedule.medication
}
