package com.example.ui.screens

import com.example.data.model.MedicationWithSchedules
import com.example.ui.viewmodel.MedicationViewModel

/** Adds the given amount to the medication's stock. */
internal fun refillStockAction(
    viewModel: MedicationViewModel,
    medWithSchedule: MedicationWithSchedules
): (Int) -> Unit = { amount ->
    viewModel.refillStock(medWithSchedule.medication.id, amount)
}
