/*
 * Draws one dose card for the item at a list index, handing it action objects built from the
 * shared view model and three mutable holders passed in from outside. invoke reads items by index,
 * so the index must lie within the list.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.model.ScheduledDoseItem
import com.example.ui.components.DoseCard
import com.example.ui.viewmodel.MedicationViewModel

class TodayItemsContent(
  private val items: List<ScheduledDoseItem>,
  private val viewModel: MedicationViewModel,
  private val skipReasonDose: MutableState<ScheduledDoseItem?>,
  private val snoozeDoseItem: MutableState<ScheduledDoseItem?>,
  private val activeAlarmDose: MutableState<ScheduledDoseItem?>
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // Each remember keeps its action object across recompositions until one of its keys, such as
    // the item, changes.
    val onDoseAction = remember(viewModel, item) { DoseTakenAction(viewModel, item) }
    val onSkip = remember(item) { DoseSkipAction(item, skipReasonDose) }
    val onSnooze = remember(item) { DoseSnoozeAction(item, snoozeDoseItem) }
    val onAlarmAction = remember(item, viewModel) { DoseAlarmAction(item, viewModel, activeAlarmDose) }
    DoseCard(item, onDoseAction, onSkip, onSnooze, onAlarmAction)
  }
}
