/*
 * Renders one dose log as a bordered, rounded card inside a lazy list item, looking the entry up
 * by index and passing its inner content, with the shared view model and date and time formatters,
 * to HistoryLogContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.data.model.DoseLog
import com.example.ui.viewmodel.MedicationViewModel

import java.text.SimpleDateFormat

/** Card for a single dose log entry in the history list. */
@Composable
internal fun LazyItemScope.HistoryLogItem(
    items: List<DoseLog>,
    index: Int,
    viewModel: MedicationViewModel,
    dateFormat: SimpleDateFormat,
    timeFormat: SimpleDateFormat
) {
    // The index must lie within items; an out-of-range index throws instead of drawing an empty
    // card.
    val log = items[index]
    // The test tag embeds the log id, so id 42 gives "log_item_42" and UI tests can target one
    // specific entry.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("log_item_" + log.id),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        HistoryLogContent(log, viewModel, dateFormat, timeFormat)
    }
}
