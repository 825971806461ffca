/*
 * Renders the dose history screen and builds the plain-text report it shares. HistoryScreen
 * collects the view model's logs, medications and adherence stats as lifecycle-aware state. On
 * every recomposition it filters the logs with three remembered filters: date range, dose status
 * and medication. It then lays out a scorecard, filter chips and the filtered log list inside one
 * LazyColumn. The share button only sets a flag; while that flag is true, a dialog shows the text
 * from buildDoctorReport and hands it to a system share chooser.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.DoseLog
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.ui.theme.CoralTertiary
import com.example.ui.theme.MissedRed
import com.example.ui.theme.SuccessGreen
import com.example.ui.viewmodel.AdherenceStats
import com.example.ui.viewmodel.MedicationViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * History Screen presenting scorecards, filter chips, and detailed log with statuses,
 * incorporating plain-text report sharing for doctor consultations.
 */
@Composable
fun HistoryScreen(
    viewModel: MedicationViewModel,
    modifier: Modifier = Modifier
) {
    // Read here in composable scope because the Share button's onClick lambda is not composable
    // and cannot read CompositionLocals itself; the captured context later starts the chooser
    // activity.
    val context = LocalContext.current
    // Each new emission from these flows triggers recomposition, which re-runs the filter below.
    // Collection pauses while the lifecycle is below STARTED.
    val allLogs by viewModel.allLogs.collectAsStateWithLifecycle()
    val allMeds by viewModel.allMedications.collectAsStateWithLifecycle()
    // The same stats object feeds both the scorecard and buildDoctorReport, so the tiles and the
    // shared report always show matching figures.
    val stats by viewModel.adherenceStats.collectAsStateWithLifecycle()

    // Filter states
    var rangeFilter by remember { mutableStateOf(HistoryDateRange.LAST_7) }
    // Null means no status filter; the status chips switch between one status and null, so at most
    // one status is active at a time.
    var doseStatusFilter by remember { mutableStateOf<DoseStatus?>(null) }
    // Holds a medication id compared against each log's medicationId; null lets logs of every
    // medication through.
    var medicationFilter by remember { mutableStateOf<Long?>(null) }
    // Set true only by the share icon, and reset to false by dismissing the dialog, tapping Close
    // or tapping Share.
    var showShareReportDialog by remember { mutableStateOf(false) }

    // Calc filtered logs based on time range & status & meds
    val currentTime = System.currentTimeMillis()
    // The 24L literal makes the whole product Long, so large day counts cannot overflow Int. For
    // example, days = 7 gives 7 × 86,400,000 = 604,800,000 ms.
    val rangeMillis = rangeFilter.days * 24L * 60L * 60L * 1000L
    // The window is rolling and relative to the current time, not aligned to the start of a day,
    // and it is recomputed on each recomposition.
    val threshold = currentTime - rangeMillis

    // A log is kept only if all three checks pass, and the result keeps the order of allLogs. The
    // whole list is re-filtered on every recomposition.
    val filteredLogs = allLogs.filter { log ->
        val inRange = log.actionEpochMillis >= threshold || log.scheduledEpochMillis >= threshold
        // With no status selected, the short-circuit passes every log regardless of status.
        val matchesStatus = doseStatusFilter == null || log.status == doseStatusFilter
        // Same short-circuit rule as the status check, applied to the medication id.
        val matchesMedId = medicationFilter == null || log.medicationId == medicationFilter
        inRange && matchesStatus && matchesMedId
    }

    // Both formatters use the device locale and are passed down to every row. "h:mm a" gives an
    // hour without a leading zero plus an AM/PM marker; the date pattern uses an abbreviated month
    // name.
    val timeFormatter = SimpleDateFormat("h:mm a", Locale.getDefault())
    val dateFormatter = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())

    // The outer Column fills the screen and carries the test tag. All content scrolls inside the
    // single LazyColumn, whose 100.dp bottom padding keeps the last rows clear of the screen
    // bottom.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("history_screen")
    ) {
        // Main Scroll Area
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 100.dp)
        ) {
            // Adherence Scorecard Section
            item {
                // First lazy item. The rounded, outlined card holds the header, the share button,
                // four stat tiles and a progress bar.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("history_scorecard"),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Column(modifier = Modifier.padding(18.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text(
                                    "Medication Adherence",
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                                Text(
                                    "Overall patient compliance score",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // Clipping to a circle before drawing the background makes the
                            // primary-colored fill round. Tapping only raises the dialog flag; the
                            // report is built when the dialog composes.
                            IconButton(
                                onClick = { showShareReportDialog = true },
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primary)
                                    .testTag("share_report_button")
                            ) {
                                Icon(
                                    Icons.Default.Share,
                                    contentDescription = "Share Medical Report",
                                    tint = MaterialTheme.colorScheme.onPrimary
                                )
                            }
                        }

                        Spacer(Modifier.height(16.dp))

                        // Score Row
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each of the four tiles uses weight(1f), so they split the width left
                            // after the three 8.dp spacers equally.
                            StatBox(
                                label = "Adherence",
                                value = "${stats.adherencePercent}%",
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(8.dp))
                            StatBox(
                                label = "Streak",
                                value = "${stats.streakDays} days",
                                color = CoralTertiary,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(8.dp))
                            StatBox(
                                label = "Taken",
                                value = "${stats.takenDoses}",
                                color = SuccessGreen,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(8.dp))
                            // Missed and skipped doses are shown as one figure; for example, 3
                            // missed plus 2 skipped shows 5. This matches the report's
                            // "Skipped/Missed" line.
                            StatBox(
                                label = "Missed",
                                value = "${stats.missedDoses + stats.skippedDoses}",
                                color = MissedRed,
                                modifier = Modifier.weight(1f)
                            )
                        }

                        Spacer(Modifier.height(14.dp))

                        // The percentage is scaled to the 0–1 range the indicator expects and
                        // clamped. For example, 85 gives 0.85, while 120 is held at 1 and a
                        // negative value at 0.
                        LinearProgressIndicator(
                            progress = { (stats.adherencePercent / 100f).coerceIn(0f, 1f) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(4.dp)),
                            color = SuccessGreen,
                            trackColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                        )
                    }
                }
            }

            // Filtering range options
            item {
                // Second lazy item, holding two horizontally scrollable chip rows. Each row has
                // its own remembered scroll state.
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                    // Date Ranges
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // One chip per enum entry in declaration order, tagged with the lowercased
                        // entry name. Tapping a chip sets the range and has no toggle-off, so
                        // exactly one range is always selected.
                        HistoryDateRange.entries.forEach { range ->
                            val selected = rangeFilter == range
                            FilterChip(
                                selected = selected,
                                onClick = { rangeFilter = range },
                                label = { Text(range.label) },
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.testTag("range_chip_${range.name.lowercase()}")
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Dose Status Filters
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Shown as selected whenever no status filter is set; tapping it clears
                        // any status selection.
                        FilterChip(
                            selected = doseStatusFilter == null,
                            onClick = { doseStatusFilter = null },
                            label = { Text("All") },
                            shape = RoundedCornerShape(10.dp)
                        )
                        // Tapping an already selected status chip clears the filter back to null,
                        // so the All chip becomes selected again. The Skipped and Missed chips
                        // below follow the same toggle.
                        FilterChip(
                            selected = doseStatusFilter == DoseStatus.TAKEN,
                            onClick = { doseStatusFilter = if (doseStatusFilter == DoseStatus.TAKEN) null else DoseStatus.TAKEN },
                            label = { Text("Taken") },
                            leadingIcon = {
                                Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                            },
                            shape = RoundedCornerShape(10.dp)
                        )
                        FilterChip(
                            selected = doseStatusFilter == DoseStatus.SKIPPED,
                            onClick = { doseStatusFilter = if (doseStatusFilter == DoseStatus.SKIPPED) null else DoseStatus.SKIPPED },
                            label = { Text("Skipped") },
                            shape = RoundedCornerShape(10.dp)
                        )
                        FilterChip(
                            selected = doseStatusFilter == DoseStatus.MISSED,
                            onClick = { doseStatusFilter = if (doseStatusFilter == DoseStatus.MISSED) null else DoseStatus.MISSED },
                            label = { Text("Missed") },
                            shape = RoundedCornerShape(10.dp)
                        )
                    }
                }
            }

            // Dynamic Log Heading
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count in the heading is the size of the filtered list, not of all logs,
                    // so it changes with every filter choice.
                    Text(
                        text = "Medication Log Timeline (${filteredLogs.size})",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // When filters leave nothing, a single placeholder item replaces the list; the header
            // items above are still shown.
            if (filteredLogs.isEmpty()) {
                item {
                    Text("No doses logged in this range.")
                }
            } else {
                // Rows are emitted by index, and key and content type come from helpers given the
                // same filtered list. The key selector reads each log's id; LazyColumn throws on
                // duplicate keys, so ids must be unique within filteredLogs if they are used as
                // keys.
                items(
                    count = filteredLogs.size,
                    key = historyItemsKey({ it.id }, filteredLogs),
                    contentType = historyItemsContentType(::historyItemsNullContentType, filteredLogs)
                ) { index ->
                    HistoryLogItem(filteredLogs, index, viewModel, dateFormatter, timeFormatter)
                }
            }
        }
    }

    // Report sharing dialog
    if (showShareReportDialog) {
        // The report is built from the unfiltered medications and logs, so the chip filters do not
        // affect it. It is rebuilt on every recomposition while the dialog is open.
        val reportText = buildDoctorReport(allMeds, allLogs, stats)
        AlertDialog(
            onDismissRequest = { showShareReportDialog = false },
            title = {
                Text("Patient Clinical Adherence Profile", style = MaterialTheme.typography.titleLarge)
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Share this report with your physician or pharmacist during consultation:",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(10.dp))
                    // The preview area is fixed at 200.dp tall and does not scroll, so a long
                    // report is cut off on screen. The share action still sends the complete
                    // string.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .padding(4.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        Text(
                            text = reportText,
                            modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            // The plain-text MIME type lets the chooser offer any app that accepts
                            // text. Wrapping the intent in createChooser shows the app picker on
                            // every share instead of reusing a remembered default.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Medication Adherence Report - DoseGuard")
                            // The exact string shown in the preview is sent, so what the user
                            // reviewed is what gets shared.
                            putExtra(Intent.EXTRA_TEXT, reportText)
                        }
                        context.startActivity(Intent.createChooser(intent, "Share Medication Report"))
                        showShareReportDialog = false
                    },
                    modifier = Modifier.testTag("confirm_share_report_button")
                ) {
                    Text("Share")
                }
            },
            dismissButton = {
                TextButton(onClick = { showShareReportDialog = false }) {
                    Text("Close")
                }
            }
        )
    }
}

/**
 * Displays one scorecard figure: a colored value above a muted label on a translucent, outlined
 * surface. The caller supplies the modifier, which carries the row weight.
 */
@Composable
fun StatBox(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Wrapping is disabled and the text is limited to one line, so a long value in a
            // narrow quarter-width tile is cut off rather than pushing the tile taller.
            Text(
                text = value,
                style = MaterialTheme.typography.titleMedium,
                color = color,
                fontWeight = FontWeight.ExtraBold,
                softWrap = false,
                maxLines = 1
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                softWrap = false,
                maxLines = 1,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Builds the report from the stats and the medication list, with a header, a compliance summary
 * and one block per medication. The logs parameter is not read in the body.
 */
fun buildDoctorReport(
    medications: List<Medication>,
    logs: List<DoseLog>,
    stats: AdherenceStats
): String {
    val builder = StringBuilder()
    builder.append("=== DOSEGUARD MEDICATION REPORT ===\n")
    // The timestamp uses the current clock, a 24-hour HH hour and the device locale. Because the
    // dialog rebuilds the report during composition, the time reflects the latest recomposition.
    val dateStr = SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(Date())
    builder.append("Generated: $dateStr\n\n")
    builder.append("COMPLIANCE SUMMARY:\n")
    builder.append("• Overall Adherence: ${stats.adherencePercent}%\n")
    builder.append("• Consecutive Streak: ${stats.streakDays} days\n")
    builder.append("• Total Doses Taken: ${stats.takenDoses}\n")
    // Skipped and missed are summed here, matching the single Missed tile on the scorecard.
    builder.append("• Doses Skipped/Missed: ${stats.skippedDoses + stats.missedDoses}\n\n")
    builder.append("ACTIVE PRESCRIPTIONS:\n")
    // Each medication adds one bullet, in list order. An empty list leaves the heading with
    // nothing under it.
    medications.forEach { med ->
        builder.append("• ${med.name} (${med.dosage}, ${med.form.displayName}) - Stock: ${med.totalStock} left\n")
        // Optional fields are written only when they contain non-whitespace text; blank ones are
        // left out entirely, not printed empty. The doctor and Rx lines below follow the same
        // rule.
        if (med.purpose.isNotBlank()) builder.append("  Purpose: ${med.purpose}\n")
        if (med.doctorName.isNotBlank()) builder.append("  Doctor: ${med.doctorName}\n")
        if (med.rxNumber.isNotBlank()) builder.append("  Rx #: ${med.rxNumber}\n")
    }
    // The returned text ends with a newline after its last line, and ends after the heading when
    // there are no medications.
    return builder.toString()
}
