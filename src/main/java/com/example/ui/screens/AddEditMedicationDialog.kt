/*
 * Builds the form for adding or editing a medication, and on Save turns its text back into a
 * Medication and a list of MedicationSchedule. Each medication field is copied into its own
 * remembered state. Each dose time gets a DoseTimeFields holder kept in a snapshot state list, so
 * adding, removing or typing recomposes the form. Nothing leaves the dialog until Save, which
 * checks the name and dosage, then copies the starting medication with the edited values and
 * converts every holder through toSchedule. Cancel and outside taps call onClose and drop the
 * edits.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.data.model.DoseInstruction
import com.example.data.model.Medication
import com.example.data.model.MedicationForm
import com.example.data.model.MedicationSchedule
import com.example.data.model.MedicationWithSchedules

/**
 * These are the colour choices offered in the picker. A saved colorHex outside this list is kept
 * on Save unless another colour is picked, but no circle shows it as selected.
 */
private val medicationColors = listOf("#00838F", "#0F6CBD", "#EA580C", "#059669", "#DC2626", "#7C3AED")

// Day codes 1 = Mon .. 7 = Sun, as MedicationSchedule.daysOfWeek stores them.
private val dayLabels = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * The editable text of one dose time. The schedule it starts from supplies the id and
 * medicationId, so an edited time keeps them.
 */
private class DoseTimeFields(val schedule: MedicationSchedule) {
    // Hour and minute are held as raw text, so a field can be cleared or part-typed; parsing waits
    // for toSchedule.
    var hour by mutableStateOf(schedule.timeHour.toString())
    // The minute is zero-padded for display: a stored 5 shows as 05.
    var minute by mutableStateOf(String.format("%02d", schedule.timeMinute))
    var doseAmount by mutableStateOf(schedule.doseAmount)
    // A stored "1, 3,x" becomes {1, 3}: each part is trimmed and any part that is not a number is
    // dropped, so a string with no numbers gives an empty set.
    var days by mutableStateOf(schedule.daysOfWeek.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet())
    // Each dose time has its own reminder switch, saved back as isEnabled.
    var isEnabled by mutableStateOf(schedule.isEnabled)

    // Text that is not a number reads as 0, and the result is clamped to a valid clock time. No
    // day selected stores "", which the view model and the alarm scheduler both read as every day.
    fun toSchedule(): MedicationSchedule = schedule.copy(
        timeHour = (hour.trim().toIntOrNull() ?: 0).coerceIn(0, 23),
        timeMinute = (minute.trim().toIntOrNull() ?: 0).coerceIn(0, 59),
        doseAmount = doseAmount,
        daysOfWeek = days.sorted().joinToString(","),
        isEnabled = isEnabled
    )
}

/**
 * Adds a medication (medication = null) or edits the given one with its dose times. Editing starts
 * from the stored medication, so its id, createdAt and isActive pass through unchanged. A blank
 * name or dosage is refused and onSave is not called.
 */
@Composable
fun AddEditMedicationDialog(
    medication: MedicationWithSchedules?,
    onClose: () -> Unit,
    onSave: (Medication, List<MedicationSchedule>) -> Unit
) {
    // Without a medication to edit, the form starts from a new Medication with an empty name and
    // dosage, so every other field takes that class's defaults.
    val start = medication?.medication ?: Medication(name = "", dosage = "")
    // remember has no key, so these values are seeded once when the dialog enters composition.
    // Passing a different medication while the dialog stays open does not reload them.
    var name by remember { mutableStateOf(start.name) }
    var dosage by remember { mutableStateOf(start.dosage) }
    var form by remember { mutableStateOf(start.form) }
    var instructions by remember { mutableStateOf(start.instructions) }
    var colorHex by remember { mutableStateOf(start.colorHex) }
    var purpose by remember { mutableStateOf(start.purpose) }
    var doctorName by remember { mutableStateOf(start.doctorName) }
    var rxNumber by remember { mutableStateOf(start.rxNumber) }
    var pharmacyContact by remember { mutableStateOf(start.pharmacyContact) }
    // The number fields are edited as text and parsed only on Save.
    var totalStock by remember { mutableStateOf(start.totalStock.toString()) }
    var refillThreshold by remember { mutableStateOf(start.refillThreshold.toString()) }
    var pillsPerDose by remember { mutableStateOf(start.pillsPerDose.toString()) }
    var refillAlertEnabled by remember { mutableStateOf(start.refillAlertEnabled) }
    // A new medication starts with one dose time at 8:00 AM, every day.
    val doseTimes = remember {
        (medication?.schedules ?: listOf(MedicationSchedule(medicationId = start.id, timeHour = 8, timeMinute = 0)))
            .map { DoseTimeFields(it) }
            .toMutableStateList()
    }
    // This is set by a refused Save. From then on, blank required fields are marked as errors and
    // the message at the end of the form is shown.
    var showError by remember { mutableStateOf(false) }

    // The form sits in the dialog's text slot and scrolls vertically, so the long list of fields
    // and dose cards stays reachable on small screens.
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("add_edit_medication_dialog"),
        title = { Text(if (medication == null) "Add Medication" else "Edit Medication") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The error mark follows the current text, so it clears as soon as the name is no
                // longer blank.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    isError = showError && name.isBlank(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("med_name_input")
                )
                OutlinedTextField(
                    value = dosage,
                    onValueChange = { dosage = it },
                    label = { Text("Dosage (e.g. 500 mg)") },
                    isError = showError && dosage.isBlank(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("med_dosage_input")
                )

                Text("Form", style = MaterialTheme.typography.labelLarge)
                // The chip rows scroll sideways, so every entry fits on one line whatever the
                // count.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // There is one chip per MedicationForm entry, tagged with the lowercased entry
                    // name. Tapping a chip makes it the single selected form.
                    MedicationForm.entries.forEach { entry ->
                        FilterChip(
                            selected = form == entry,
                            onClick = { form = entry },
                            label = { Text(entry.displayName) },
                            modifier = Modifier.testTag("med_form_${entry.name.lowercase()}")
                        )
                    }
                }

                Text("Instructions", style = MaterialTheme.typography.labelLarge)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The instruction is the same kind of single choice, with its tip shown right
                    // below.
                    DoseInstruction.entries.forEach { entry ->
                        FilterChip(
                            selected = instructions == entry,
                            onClick = { instructions = entry },
                            label = { Text(entry.label) },
                            modifier = Modifier.testTag("med_instruction_${entry.name.lowercase()}")
                        )
                    }
                }
                // The tip follows the selected instruction and changes as soon as another chip is
                // picked.
                Text(
                    instructions.tip,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Text("Colour", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each circle is filled from its hex value. The selected one gets a 3 dp
                    // border in the on-surface colour, and a tap selects it.
                    medicationColors.forEach { hex ->
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(Color(android.graphics.Color.parseColor(hex)))
                                .then(
                                    if (colorHex == hex) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                    else Modifier
                                )
                                .clickable { colorHex = hex }
                                .testTag("med_color_$hex")
                        )
                    }
                }

                // The optional text fields need no input; their values are trimmed on Save.
                OutlinedTextField(
                    value = purpose,
                    onValueChange = { purpose = it },
                    label = { Text("Purpose") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("med_purpose_input")
                )
                OutlinedTextField(
                    value = doctorName,
                    onValueChange = { doctorName = it },
                    label = { Text("Doctor") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("med_doctor_input")
                )
                OutlinedTextField(
                    value = rxNumber,
                    onValueChange = { rxNumber = it },
                    label = { Text("Rx number") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("med_rx_input")
                )
                OutlinedTextField(
                    value = pharmacyContact,
                    onValueChange = { pharmacyContact = it },
                    label = { Text("Pharmacy contact") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("med_pharmacy_input")
                )
                // Stock and threshold share the row with equal weight. The number keyboard is only
                // a hint, so other text can still arrive, and Save handles it.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = totalStock,
                        onValueChange = { totalStock = it },
                        label = { Text("Stock") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f).testTag("med_stock_input")
                    )
                    OutlinedTextField(
                        value = refillThreshold,
                        onValueChange = { refillThreshold = it },
                        label = { Text("Refill at") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f).testTag("med_threshold_input")
                    )
                }
                // Clearing this field and saving keeps the starting pillsPerDose rather than
                // storing 0.
                OutlinedTextField(
                    value = pillsPerDose,
                    onValueChange = { pillsPerDose = it },
                    label = { Text("Pills per dose") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().testTag("med_pills_per_dose_input")
                )
                // The switch edits refillAlertEnabled directly, and its value goes into the saved
                // medication unchanged.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Refill alert", modifier = Modifier.weight(1f))
                    Switch(
                        checked = refillAlertEnabled,
                        onCheckedChange = { refillAlertEnabled = it },
                        modifier = Modifier.testTag("med_refill_alert_switch")
                    )
                }

                Text("Dose times", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // Each dose card edits its own DoseTimeFields holder. The test tags carry the
                // card's current index, so removing a card shifts the tags of the cards after it.
                doseTimes.forEachIndexed { index, fields ->
                    OutlinedCard(shape = RoundedCornerShape(12.dp)) {
                        Column(
                            modifier = Modifier.padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                OutlinedTextField(
                                    value = fields.hour,
                                    onValueChange = { fields.hour = it },
                                    label = { Text("Hour") },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    modifier = Modifier.weight(1f).testTag("dose_hour_input_$index")
                                )
                                OutlinedTextField(
                                    value = fields.minute,
                                    onValueChange = { fields.minute = it },
                                    label = { Text("Min") },
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    modifier = Modifier.weight(1f).testTag("dose_minute_input_$index")
                                )
                                // remove matches the holder object itself, since DoseTimeFields
                                // does not override equals, so two cards with equal times are
                                // still told apart. Removing every card is allowed, and Save then
                                // passes an empty schedule list.
                                IconButton(
                                    onClick = { doseTimes.remove(fields) },
                                    modifier = Modifier.testTag("remove_dose_time_$index")
                                ) {
                                    Icon(Icons.Default.Delete, contentDescription = "Remove dose time")
                                }
                            }
                            // The dose amount is plain text and is saved untrimmed.
                            OutlinedTextField(
                                value = fields.doseAmount,
                                onValueChange = { fields.doseAmount = it },
                                label = { Text("Dose amount") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth().testTag("dose_amount_input_$index")
                            )
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Tapping a chip toggles its day. With {1, 3} selected, tapping
                                // Wed gives {1} and tapping Fri gives {1, 3, 5}. A new set is
                                // assigned each time, so the state change is seen.
                                dayLabels.forEachIndexed { dayIndex, label ->
                                    val day = dayIndex + 1
                                    FilterChip(
                                        selected = day in fields.days,
                                        onClick = { fields.days = if (day in fields.days) fields.days - day else fields.days + day },
                                        label = { Text(label) },
                                        modifier = Modifier.testTag("dose_day_${index}_$day")
                                    )
                                }
                            }
                            // Turning the reminder off keeps the dose time in the list and saves
                            // it with isEnabled false.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Reminder on", modifier = Modifier.weight(1f))
                                Switch(
                                    checked = fields.isEnabled,
                                    onCheckedChange = { fields.isEnabled = it },
                                    modifier = Modifier.testTag("dose_enabled_switch_$index")
                                )
                            }
                        }
                    }
                }
                // A new card starts at 8:00 with the remaining MedicationSchedule defaults and
                // start.id as its medicationId, the same as the first card of a new medication.
                TextButton(
                    onClick = {
                        doseTimes.add(DoseTimeFields(MedicationSchedule(medicationId = start.id, timeHour = 8, timeMinute = 0)))
                    },
                    modifier = Modifier.testTag("add_dose_time_button")
                ) {
                    Text("Add dose time")
                }

                // The message appears after a refused Save; it doesn't say which field is blank,
                // but the red fields do.
                if (showError) {
                    Text(
                        "Name and dosage are required.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("med_form_error")
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (name.isBlank() || dosage.isBlank()) {
                        // The check runs on the raw text, so a name of only spaces is refused too
                        // and onSave is not called. Otherwise text fields are trimmed: a stock of
                        // "12 " saves as 12, "abc" keeps start.totalStock, and each dose card goes
                        // through toSchedule in list order.
                        showError = true
                    } else {
                        // Number fields that hold no whole number keep the starting values.
                        onSave(
                            start.copy(
                                name = name.trim(),
                                dosage = dosage.trim(),
                                form = form,
                                instructions = instructions,
                                colorHex = colorHex,
                                purpose = purpose.trim(),
                                doctorName = doctorName.trim(),
                                rxNumber = rxNumber.trim(),
                                pharmacyContact = pharmacyContact.trim(),
                                totalStock = totalStock.trim().toIntOrNull() ?: start.totalStock,
                                refillThreshold = refillThreshold.trim().toIntOrNull() ?: start.refillThreshold,
                                pillsPerDose = pillsPerDose.trim().toIntOrNull() ?: start.pillsPerDose,
                                refillAlertEnabled = refillAlertEnabled
                            ),
                            doseTimes.map { it.toSchedule() }
                        )
                    }
                },
                modifier = Modifier.testTag("save_med_button")
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier.testTag("cancel_med_button")) {
                // Cancel only calls onClose, so edits made here are not saved.
                Text("Cancel")
            }
        }
    )
}
