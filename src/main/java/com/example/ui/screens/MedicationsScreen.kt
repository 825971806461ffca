/*
 * Lists every medication from the full medication stream, narrowed by a filter chip row, and hosts
 * the add/edit and delete dialogs. Each medication is paired with its schedules from the
 * active-with-schedules stream by id, and a medication found only in the full list gets an empty
 * schedule list. Three remembered holders are created once and passed to every MedicationItem. The
 * dialogs after the list open when their holder is set, and each dialog resets its holders when it
 * closes, saves or deletes.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.data.model.Medication
import com.example.data.model.MedicationWithSchedules
import com.example.ui.viewmodel.MedicationViewModel

/**
 * Medicine cabinet: every medication with its dose times, filtered by All, Active or Low stock.
 * Paused medications are not in the active stream, so they are listed without dose times.
 */
@Composable
fun MedicationsScreen(
    viewModel: MedicationViewModel,
    modifier: Modifier = Modifier
) {
    // Both streams are collected with lifecycle awareness, and an emission from either one
    // rebuilds the pairing and the filtered list below.
    val allMeds by viewModel.allMedications.collectAsStateWithLifecycle()
    val activeMedsWithSchedules by viewModel.activeMedicationsWithSchedules.collectAsStateWithLifecycle()

    // Plain remember keeps the chosen filter across recompositions only, so a new composition of
    // this screen starts again at ALL.
    var filter by remember { mutableStateOf(MedFilter.ALL) }
    // The same three state objects are handed to every MedicationItem for as long as this screen
    // lives.
    val editingMedWithSchedules = remember { mutableStateOf<MedicationWithSchedules?>(null) }
    // This flag alone decides whether the add/edit dialog shows; if it is true while
    // editingMedWithSchedules is null, the dialog receives a null medication.
    val isAddEditOpen = remember { mutableStateOf(false) }
    // A non-null value opens the delete confirmation for that medication, and every way out of the
    // dialog sets it back to null.
    val deletingMedication = remember { mutableStateOf<Medication?>(null) }

    // Each medication searches the active list by id, and the first match supplies its schedules.
    // For example, with allMeds holding ids 1 and 2 and an active list holding only id 1,
    // medication 1 gets its schedules and medication 2 gets an empty list.
    val medsWithSchedules = allMeds.map { med ->
        MedicationWithSchedules(
            med,
            activeMedsWithSchedules.firstOrNull { it.medication.id == med.id }?.schedules ?: emptyList()
        )
    }
    // LOW_STOCK uses <=, so stock equal to the threshold counts as low: stock 5 with threshold 5
    // is shown, and stock 6 is not.
    val shownMeds = when (filter) {
        MedFilter.ALL -> medsWithSchedules
        MedFilter.ACTIVE -> medsWithSchedules.filter { it.medication.isActive }
        MedFilter.LOW_STOCK -> medsWithSchedules.filter { it.medication.totalStock <= it.medication.refillThreshold }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("medications_screen")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chips follow the enum's declaration order, and each test tag lowercases the
            // entry name, so LOW_STOCK becomes med_filter_low_stock.
            MedFilter.entries.forEach { entry ->
                FilterChip(
                    selected = filter == entry,
                    onClick = { filter = entry },
                    label = {
                        Text(
                            when (entry) {
                                MedFilter.ALL -> "All"
                                MedFilter.ACTIVE -> "Active"
                                MedFilter.LOW_STOCK -> "Low stock"
                            }
                        )
                    },
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.testTag("med_filter_${entry.name.lowercase()}")
                )
            }
        }

        // The empty message sits above the list; the LazyColumn below is still composed, with zero
        // items.
        if (shownMeds.isEmpty()) {
            Text(
                "No medications here.",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The 100dp bottom padding leaves space after the last medication.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            // The medication id is the item key, unique within the list.
            items(
                count = shownMeds.size,
                key = medicationItemsKey({ it.medication.id }, shownMeds),
                contentType = medicationItemsContentType(::medicationItemsNullContentType, shownMeds)
            ) { index ->
                MedicationItem(shownMeds, index, viewModel, editingMedWithSchedules, isAddEditOpen, deletingMedication)
            }
        }
    }

    // Both close and save reset the open flag and the editing holder. On save, saveMedication runs
    // first, so a later edit does not start from the previous medication.
    if (isAddEditOpen.value) {
        AddEditMedicationDialog(
            medication = editingMedWithSchedules.value,
            onClose = {
                isAddEditOpen.value = false
                editingMedWithSchedules.value = null
            },
            onSave = { med, scheds ->
                viewModel.saveMedication(med, scheds)
                isAddEditOpen.value = false
                editingMedWithSchedules.value = null
            }
        )
    }

    // The medication is read from the holder when the dialog composes. Confirm deletes it and then
    // clears the holder, while an outside tap or Cancel only clears the holder.
    deletingMedication.value?.let { med ->
        AlertDialog(
            onDismissRequest = { deletingMedication.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteMedication(med)
                        deletingMedication.value = null
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    ),
                    modifier = Modifier.testTag("confirm_delete_med_button")
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingMedication.value = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete ${med.name}?") },
            text = { Text("Its dose times and reminders will be removed.") }
        )
    }
}
