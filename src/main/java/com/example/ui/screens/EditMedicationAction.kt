package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.MedicationWithSchedules

/** Opens the add/edit dialog for the given medication. */
internal fun editMedicationAction(
    medWithSchedule: MedicationWithSchedules,
    editingMedWithSchedules: MutableState<MedicationWithSchedules?>,
    isAddEditOpen: MutableState<Boolean>
): () -> Unit = {
    editingMedWithSchedules.value = medWithSchedule
    isAddEditOpen.value = true
}
