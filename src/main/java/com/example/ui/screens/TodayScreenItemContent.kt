/*
 * Renders the dose card for the item at a given index and wires its take, skip, snooze and alarm
 * callbacks. Each callback object is built once with remember and rebuilt only when its keys
 * change (the item, plus the view model where the action uses it). The three MutableState holders
 * are handed to the skip, snooze and alarm action objects.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.ScheduledDoseItem
import com.example.ui.components.DoseCard
import com.example.ui.viewmodel.MedicationViewModel

@Composable
fun TodayScreenItemContent(
    items: List<ScheduledDoseItem>,
    viewModel: MedicationViewModel,
    skipReasonDose: MutableState<ScheduledDoseItem?>,
    snoozeDoseItem: MutableState<ScheduledDoseItem?>,
    activeAlarmDose: MutableState<ScheduledDoseItem?>,
    scope: LazyItemScope,
    index: Int
) {
    // Throws if index is outside items, so the caller must pass a valid position.
    val item = items[index]
    val onTake = remember(viewModel, item) { DoseTakenAction(viewModel, item) }
    // Keyed on item alone, so the skipReasonDose holder captured at creation is kept for as long
    // as the item stays the same.
    val onSkip = remember(item) { DoseSkipAction(item, skipReasonDose) }
    val onSnooze = remember(item) { DoseSnoozeAction(item, snoozeDoseItem) }
    val onAlarm = remember(item, viewModel) { DoseAlarmAction(item, viewModel, activeAlarmDose) }
    DoseCard(
        item = item,
        onTake = onTake,
        onSkip = onSkip,
        onSnooze = onSnooze,
        onAlarm = onAlarm
    )
}
