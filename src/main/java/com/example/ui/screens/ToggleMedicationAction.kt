package com.example.ui.screens

import com.example.data.model.MedicationWithSchedules
import com.example.ui.viewmodel.MedicationViewModel

/** Toggles whether the given medication is active. */
internal fun toggleMedicationAction(
    viewModel: MedicationViewModel,
    medWithSchedule: MedicationWithSchedules
): () -> Unit = {
    viewModel.toggleMedicationActive(medWithSchedule.medication)
}
