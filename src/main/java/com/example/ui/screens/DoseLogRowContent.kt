/*
 * Draws one dose-history entry as a horizontal row. The row holds a status-tinted circle with an
 * icon, a text column with the medication name, status label, dosage, scheduled date and time and
 * an optional note, and a small delete button. HistoryLogContent packs its arguments into a
 * private holder and calls the holder's ColumnScope extension Content, so the row is laid out
 * inside the caller's column. The status drives colour and icon through exhaustive when
 * expressions over DoseStatus, repeated for the background, the icon tint and the label colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.DoseLog
import com.example.data.model.DoseStatus
import com.example.ui.theme.SuccessContainer
import com.example.ui.theme.MissedContainer
import com.example.ui.theme.UrgentAmber
import com.example.ui.theme.SuccessGreen
import com.example.ui.theme.MissedRed
import com.example.ui.viewmodel.MedicationViewModel

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds the four inputs so that Content reads them as fields instead of parameters.
 * HistoryLogContent builds a fresh instance each time it runs.
 */
private class DoseLogRowContent(
    private val log: DoseLog,
    private val viewModel: MedicationViewModel,
    private val dateFormat: SimpleDateFormat,
    private val timeFormat: SimpleDateFormat
) {
    /**
     * Content is a ColumnScope extension, so it needs both receivers. The holder is the dispatch
     * receiver and the caller's ColumnScope is the extension receiver, and the with block in
     * HistoryLogContent supplies them together.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Vector icon representing status
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        when (log.status) {
                            // The when has no else branch, so adding a DoseStatus value breaks
                            // compilation until each of these mappings handles it. SNOOZED uses
                            // amber at 20% alpha so that the full-amber icon stays visible against
                            // it.
                            DoseStatus.TAKEN -> SuccessContainer
                            DoseStatus.SKIPPED -> MaterialTheme.colorScheme.surfaceVariant
                            DoseStatus.MISSED -> MissedContainer
                            DoseStatus.SNOOZED -> UrgentAmber.copy(alpha = 0.2f)
                            DoseStatus.PENDING -> MaterialTheme.colorScheme.primaryContainer
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = when (log.status) {
                        // SKIPPED and MISSED share the Close icon. They differ only by tint (gray
                        // versus MissedRed) and by background colour.
                        DoseStatus.TAKEN -> Icons.Default.Check
                        DoseStatus.SKIPPED -> Icons.Default.Close
                        DoseStatus.MISSED -> Icons.Default.Close
                        DoseStatus.SNOOZED -> Icons.Default.Snooze
                        DoseStatus.PENDING -> Icons.Default.Medication
                    },
                    contentDescription = log.status.displayName,
                    modifier = Modifier.size(20.dp),
                    tint = when (log.status) {
                        DoseStatus.TAKEN -> SuccessGreen
                        DoseStatus.SKIPPED -> Color.Gray
                        DoseStatus.MISSED -> MissedRed
                        DoseStatus.SNOOZED -> UrgentAmber
                        DoseStatus.PENDING -> MaterialTheme.colorScheme.primary
                    }
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives this column whatever width remains after the 40dp icon, the 12dp
            // spacer and the 32dp button. Long text therefore stays within this column and does
            // not push the delete button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween keeps the name at the left and the status label at the right edge
                // of the column.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = log.medicationName,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = log.status.displayName,
                        color = when (log.status) {
                            // This mirrors the icon tint mapping, so the label colour matches the
                            // icon. Change both together.
                            DoseStatus.TAKEN -> SuccessGreen
                            DoseStatus.SKIPPED -> Color.Gray
                            DoseStatus.MISSED -> MissedRed
                            DoseStatus.SNOOZED -> UrgentAmber
                            DoseStatus.PENDING -> MaterialTheme.colorScheme.primary
                        },
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Both formatters read the same scheduledEpochMillis, so date and time always
                // describe one instant. Their pattern and time zone come from the caller. For
                // example, a dosage of "5 mg" yields "5 mg • <date> at <time>".
                Text(
                    text = "${log.dosage} • ${dateFormat.format(Date(log.scheduledEpochMillis))} at ${timeFormat.format(Date(log.scheduledEpochMillis))}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // isNotBlank hides the note line for an empty or whitespace-only note, so a note
                // of "  " shows nothing.
                if (log.notes.isNotBlank()) {
                    Text(
                        text = "Note: ${log.notes}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // The click handler is built during composition by deleteLogAction from the view model
            // and this log. It is not built at click time.
            IconButton(
                onClick = deleteLogAction(viewModel, log),
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Delete Log",
                    tint = MaterialTheme.colorScheme.error.copy(alpha = 0.5f),
                    modifier = Modifier.size(14.dp)
                )
            }
        }
    }
}

/** Row content of one history log card: status icon, details and the delete button. */
@Composable
internal fun ColumnScope.HistoryLogContent(
    log: DoseLog,
    viewModel: MedicationViewModel,
    dateFormat: SimpleDateFormat,
    timeFormat: SimpleDateFormat
) {
    // Creates the holder and runs Content with it as receiver, so the caller's ColumnScope also
    // applies.
    with(DoseLogRowContent(log, viewModel, dateFormat, timeFormat)) { Content() }
}
