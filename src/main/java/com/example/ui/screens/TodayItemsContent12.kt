package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.ScheduledDoseItem
import com.example.ui.components.DoseCard
import com.example.ui.viewmodel.MedicationViewModel

class TodayItemsContent12(
  private val items: List<Any>,
  private val viewModel: MedicationViewModel,
  private val skipReasonDoseDelegate: MutableState<ScheduledDoseItem?>,
  private val snoozeDoseItemDelegate: MutableState<ScheduledDoseItem?>,
  private val activeAlarmDoseDelegate: MutableState<ScheduledDoseItem?>
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // The cast throws ClassCastException if an entry in items is not a ScheduledDoseItem.
    val item = items[index] as ScheduledDoseItem
    // Keying remember on the item means callbacks are rebuilt when a different item lands at this
    // index and reused across recompositions of the same one.
    val onDoseAction = remember(viewModel, item) { DoseTakenAction(viewModel, item) }
    val onSkip = remember(item) { DoseSkipAction(item, skipReasonDoseDelegate) }
    val onSnooze = remember(item) { DoseSnoozeAction(item, snoozeDoseItemDelegate) }
    val onAlarmAction = remember(item, viewModel) { DoseAlarmAction(item, viewModel, activeAlarmDoseDelegate) }
    DoseCard(item, onDoseAction, onSkip, onSnooze, onAlarmAction)
  }
}
