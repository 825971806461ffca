package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.DoseStatus
import com.example.data.model.ScheduledDoseItem
import com.example.ui.viewmodel.MedicationViewModel

/**
 * Logs the dose as taken, or undoes a taken or skipped log back to pending, which gives a taken
 * dose's stock back.
 */
internal fun DoseTakenAction(
    viewModel: MedicationViewModel,
    item: ScheduledDoseItem
): () -> Unit = {
    val undo = item.isTaken() || item.getStatus() == DoseStatus.SKIPPED
    viewModel.recordDoseStatus(item, if (undo) DoseStatus.PENDING else DoseStatus.TAKEN)
}

/** Opens the skip dialog for the given dose. */
internal fun DoseSkipAction(
    item: ScheduledDoseItem,
    skipReasonDose: MutableState<ScheduledDoseItem?>
): () -> Unit = {
    skipReasonDose.value = item
}

/** Opens the snooze dialog for the given dose. */
internal fun DoseSnoozeAction(
    item: ScheduledDoseItem,
    snoozeDoseItem: MutableState<ScheduledDoseItem?>
): () -> Unit = {
    snoozeDoseItem.value = item
}

/** Fires the dose's reminder now and marks it as the active alarm. */
internal fun DoseAlarmAction(
    item: ScheduledDoseItem,
    viewModel: MedicationViewModel,
    activeAlarmDose: MutableState<ScheduledDoseItem?>
): () -> Unit = {
    viewModel.triggerTestAlarm(item)
    activeAlarmDose.value = item
}
