/*
 * Builds the day view from four view-model streams: the selected date's doses, the selected date,
 * the low-stock medications and all medications. The doses are split into four time-slot lists by
 * their schedule's slot, and each list is rendered as a header followed by keyed dose rows whose
 * callbacks come from the dose actions. Those callbacks and the PRN button only write remembered
 * holders. The dialogs after the list read those holders, call the view model and close by
 * resetting them. Day navigation, "take all due now" and banner refills go straight to the view
 * model.
 */
package com.example.ui.screens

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
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.DoseStatus
import com.example.data.model.Medication
import com.example.data.model.ScheduledDoseItem
import com.example.data.model.TimeSlot
import com.example.ui.components.RefillAlertBanner
import com.example.ui.viewmodel.MedicationViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Today Screen: the selected day's doses grouped under their time slots, with day navigation, the
 * refill banner, "take all due now", as-needed logging and the skip and snooze dialogs.
 */
@Composable
fun TodayScreen(
    viewModel: MedicationViewModel,
    onNavigateToMedications: () -> Unit,
    onNavigateToRefills: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Changing days in the view model is expected to re-emit this stream, and the lists below are
    // re-split on each emission.
    val doses by viewModel.dosesForSelectedDate.collectAsStateWithLifecycle()
    // The selected date drives both the header text and the isToday check.
    val selectedDate by viewModel.selectedDate.collectAsStateWithLifecycle()
    // The banner receives this list as is; the screen does no filtering of its own.
    val lowStockMeds by viewModel.lowStockMedications.collectAsStateWithLifecycle()
    // The PRN dialog's choices come from this full list, so it includes medications that have no
    // doses on the selected day.
    val allMeds by viewModel.allMedications.collectAsStateWithLifecycle()

    // The dose actions set these holders; a non-null skip or snooze dose opens its dialog.
    val skipReasonDose = remember { mutableStateOf<ScheduledDoseItem?>(null) }
    // A non-null value shows the snooze dialog for that dose.
    val snoozeDoseItem = remember { mutableStateOf<ScheduledDoseItem?>(null) }
    // DoseAlarmAction sets this to the dose at the same time as it triggers the test alarm.
    val activeAlarmDose = remember { mutableStateOf<ScheduledDoseItem?>(null) }
    // This flag alone shows the PRN dialog; the dialog's selection and reason are held inside its
    // branch.
    var showPrnDialog by remember { mutableStateOf(false) }

    // Each filter scans all doses, and a dose goes into the list that matches its schedule's slot.
    // Within a slot, doses keep the stream's order.
    val morning = doses.filter { it.schedule.getTimeSlot() == TimeSlot.MORNING }
    val afternoon = doses.filter { it.schedule.getTimeSlot() == TimeSlot.AFTERNOON }
    val evening = doses.filter { it.schedule.getTimeSlot() == TimeSlot.EVENING }
    val night = doses.filter { it.schedule.getTimeSlot() == TimeSlot.NIGHT }
    // The count covers every slot. For example, two morning doses and one evening dose that are
    // due now label the button "Take All Due Now (3)".
    val dueNowCount = doses.count { it.isDueNow() }
    // The comparison is exact, so it holds only when selectedDate equals the value getStartOfDay
    // returns for the current time.
    val isToday = selectedDate == MedicationViewModel.getStartOfDay(System.currentTimeMillis())
    // A schedule appears once a day, so its id keys the dose within the list.
    val doseKey: (ScheduledDoseItem) -> Any = { it.schedule.id }

    // The header, banner, actions, empty state and slot sections all share this one scrolling
    // list, with 100dp of space after the last row.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("today_screen"),
        contentPadding = PaddingValues(bottom = 100.dp)
    ) {
        // Day navigation
        item {
            // The date text takes the leftover width, so the arrows and the optional Today button
            // stay at their natural size.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Moving to the previous day goes through the view model, and the screen follows
                // the new selectedDate emission.
                IconButton(onClick = { viewModel.selectPreviousDay() }) {
                    Icon(Icons.Default.ChevronLeft, contentDescription = "Previous day")
                }
                // The date uses the device locale with the pattern "EEEE, MMM d", which gives a
                // full weekday name, a short month and the day number. A new formatter is created
                // on each composition of this row.
                Text(
                    text = SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(Date(selectedDate)),
                    modifier = Modifier
                        .weight(1f)
                        .testTag("selected_date_text"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // The Today shortcut appears only when another day is selected.
                if (!isToday) {
                    TextButton(onClick = { viewModel.selectToday() }) {
                        Text("Today")
                    }
                }
                // Moving to the next day also goes through the view model.
                IconButton(onClick = { viewModel.selectNextDay() }) {
                    Icon(Icons.Default.ChevronRight, contentDescription = "Next day")
                }
            }
        }

        // Banner refills pass the medication id and the banner's amount to the same refillStock
        // call that the refill screen uses.
        item {
            RefillAlertBanner(
                lowStockMeds = lowStockMeds,
                onRefillMedication = { med, amount -> viewModel.refillStock(med.id, amount) },
                onNavigateToRefillScreen = onNavigateToRefills
            )
        }

        // Quick actions
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The button is hidden when nothing is due, so takeAllDueNow is only offered when
                // there is at least one due dose.
                if (dueNowCount > 0) {
                    Button(
                        onClick = { viewModel.takeAllDueNow() },
                        modifier = Modifier.testTag("take_all_due_button")
                    ) {
                        Text("Take All Due Now ($dueNowCount)", fontWeight = FontWeight.Bold)
                    }
                }
                // This only raises the flag; the dialog further down does the recording.
                OutlinedButton(
                    onClick = { showPrnDialog = true },
                    modifier = Modifier.testTag("log_prn_button"),
                    content = ComposableSingletonsTodayScreen.logDoseButtonContent
                )
            }
        }

        // When the day has no doses, all four slot lists are empty too, so this block is the only
        // content after the quick actions.
        if (doses.isEmpty()) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "No doses scheduled for this day",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // The button calls the caller's navigation callback and does nothing else
                    // here.
                    Button(
                        onClick = onNavigateToMedications,
                        content = ComposableSingletonsTodayScreen.addMedicationButtonContent
                    )
                }
            }
        }

        // Each slot shows its header only when it holds doses.
        if (morning.isNotEmpty()) {
            // The header item has no key, while the dose rows below are keyed by schedule id.
            item(content = ComposableSingletonsTodayScreen.morningHeader)
            // Each dose is placed by its own schedule's slot, so a schedule id appears in only one
            // section and the keys stay distinct across the whole list. The content-type function
            // returns null for every row.
            items(
                count = morning.size,
                key = TodayItemsKey(doseKey, morning),
                contentType = TodayItemsContentType(TodayItemsNullContentType, morning)
            ) { index ->
                TodayItemsContent(morning, viewModel, skipReasonDose, snoozeDoseItem, activeAlarmDose).invoke(this, index)
            }
        }
        // The afternoon section builds its content type inline from NullDoseContentType, which
        // also returns null, and renders its rows through TodayScreenItemContent instead of
        // TodayItemsContent.
        if (afternoon.isNotEmpty()) {
            item(content = ComposableSingletonsTodayScreen.afternoonHeader)
            items(
                count = afternoon.size,
                key = TodayItemsKey(doseKey, afternoon),
                contentType = { index -> NullDoseContentType(afternoon[index]) }
            ) { index ->
                TodayScreenItemContent(afternoon, viewModel, skipReasonDose, snoozeDoseItem, activeAlarmDose, this, index)
            }
        }
        // The evening section is built the same way as the morning one.
        if (evening.isNotEmpty()) {
            item(content = ComposableSingletonsTodayScreen.eveningHeader)
            items(
                count = evening.size,
                key = TodayItemsKey(doseKey, evening),
                contentType = TodayItemsContentType(TodayItemsNullContentType, evening)
            ) { index ->
                TodayItemsContent(evening, viewModel, skipReasonDose, snoozeDoseItem, activeAlarmDose).invoke(this, index)
            }
        }
        // The night section is also built the same way as the morning one.
        if (night.isNotEmpty()) {
            item(content = ComposableSingletonsTodayScreen.nightHeader)
            items(
                count = night.size,
                key = TodayItemsKey(doseKey, night),
                contentType = TodayItemsContentType(TodayItemsNullContentType, night)
            ) { index ->
                TodayItemsContent(night, viewModel, skipReasonDose, snoozeDoseItem, activeAlarmDose).invoke(this, index)
            }
        }
    }

    // The dose is read from the holder when the dialog composes. Confirm records SKIPPED with the
    // note, which may be empty, and then clears the holder; Cancel and outside taps only clear it.
    skipReasonDose.value?.let { dose ->
        // Remembered inside the dialog's branch, so each opening starts with an empty note.
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { skipReasonDose.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.recordDoseStatus(dose, DoseStatus.SKIPPED, note)
                        skipReasonDose.value = null
                    },
                    content = ComposableSingletonsTodayScreen.recordSkipButtonContent
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { skipReasonDose.value = null },
                    content = ComposableSingletonsTodayScreen.skipCancelButtonContent
                )
            },
            title = { Text("Skip ${dose.medication.name}?", fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = ComposableSingletonsTodayScreen.skipNotesLabel,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }

    snoozeDoseItem.value?.let { dose ->
        // Picking a duration snoozes at once, so the confirm slot stays empty.
        AlertDialog(
            onDismissRequest = { snoozeDoseItem.value = null },
            confirmButton = ComposableSingletonsTodayScreen.emptyConfirmButton,
            dismissButton = {
                TextButton(
                    onClick = { snoozeDoseItem.value = null },
                    content = ComposableSingletonsTodayScreen.snoozeCancelButtonContent
                )
            },
            title = ComposableSingletonsTodayScreen.snoozeTitle,
            text = {
                Column {
                    Text("Remind me about ${dose.medication.name} again in:")
                    // There are four fixed durations. Each one calls snoozeDose with its minutes
                    // and then closes the dialog, so one tap finishes the snooze.
                    listOf(5, 10, 15, 30).forEach { minutes ->
                        TextButton(
                            onClick = {
                                viewModel.snoozeDose(dose, minutes)
                                snoozeDoseItem.value = null
                            }
                        ) {
                            Text("$minutes minutes")
                        }
                    }
                }
            }
        )
    }

    // selectedMed and reason are remembered inside this branch, so each opening starts with
    // nothing selected and an empty reason.
    if (showPrnDialog) {
        var selectedMed by remember { mutableStateOf<Medication?>(null) }
        var reason by remember { mutableStateOf("") }
        // Confirm calls the one-argument recordPrnDose when the reason is blank and passes the
        // reason otherwise. The dialog closes in both cases.
        AlertDialog(
            onDismissRequest = { showPrnDialog = false },
            confirmButton = {
                // Without a picked medication the button stays disabled and nothing is recorded.
                Button(
                    onClick = {
                        selectedMed?.let { med ->
                            if (reason.isBlank()) viewModel.recordPrnDose(med.id) else viewModel.recordPrnDose(med.id, reason)
                        }
                        showPrnDialog = false
                    },
                    enabled = selectedMed != null,
                    content = ComposableSingletonsTodayScreen.recordTakenButtonContent
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showPrnDialog = false },
                    content = ComposableSingletonsTodayScreen.prnCancelButtonContent
                )
            },
            title = ComposableSingletonsTodayScreen.prnTitle,
            text = {
                Column {
                    ComposableSingletonsTodayScreen.selectMedicationLabel()
                    // The whole row is selectable, and selection is compared by id, so the row
                    // whose id matches stays marked even after the list re-emits new Medication
                    // objects.
                    allMeds.forEach { med ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = selectedMed?.id == med.id, onClick = { selectedMed = med })
                                .testTag("prn_med_" + med.id),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null onClick leaves the radio button display-only, so taps are
                            // handled by the row's selectable modifier.
                            RadioButton(selected = selectedMed?.id == med.id, onClick = null)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(med.name)
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        label = ComposableSingletonsTodayScreen.prnReasonLabel,
                        placeholder = ComposableSingletonsTodayScreen.prnReasonPlaceholder,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }
}

/** Heading of one time slot in the Today list. */
@Composable
fun TimeSlotHeader(title: String, range: String, icon: ImageVector) {
    // Shows the slot icon, its title and its range text in one row. The icon has no content
    // description, so accessibility services read only the two texts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = range,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
