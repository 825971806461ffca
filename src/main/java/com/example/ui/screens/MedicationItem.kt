/*
 * Renders one medication entry of a lazy list by building its four card callbacks and handing them
 * to MedicationCard. Edit and delete only set the caller's MutableState holders, while toggle and
 * refill call the view model directly.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.data.model.Medication
import com.example.data.model.MedicationWithSchedules
import com.example.ui.components.MedicationCard
import com.example.ui.viewmodel.MedicationViewModel

/** Medication card with its edit, delete, toggle and refill actions. */
@Composable
internal fun LazyItemScope.MedicationItem(
    items: List<MedicationWithSchedules>,
    index: Int,
    viewModel: MedicationViewModel,
    editingMedWithSchedules: MutableState<MedicationWithSchedules?>,
    isAddEditOpen: MutableState<Boolean>,
    deletingMedication: MutableState<Medication?>
) {
    val medWithSchedule = items[index]
    // Each callback is remembered per item, so recomposition reuses the same lambda until the item
    // or view model changes. The MutableState holders are not keys, so if a different holder is
    // passed in, the callback keeps writing to the old one.
    val onEdit = remember(medWithSchedule) {
        editMedicationAction(medWithSchedule, editingMedWithSchedules, isAddEditOpen)
    }
    val onDelete = remember(medWithSchedule) {
        deleteMedicationRequest(medWithSchedule, deletingMedication)
    }
    val onToggle = remember(viewModel, medWithSchedule) {
        toggleMedicationAction(viewModel, medWithSchedule)
    }
    val onRefill = remember(viewModel, medWithSchedule) {
        refillStockAction(viewModel, medWithSchedule)
    }
    MedicationCard(medWithSchedule, onEdit, onDelete, onToggle, onRefill)
}
