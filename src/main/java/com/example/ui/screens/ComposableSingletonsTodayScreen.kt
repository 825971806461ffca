/*
 * Holds fixed Compose UI fragments (button contents, time-slot headers, dialog titles, labels and
 * a placeholder) as lambdas stored once in an object, so each use passes the same instance instead
 * of building a new lambda. The receiver type matches the slot each one fills: RowScope for button
 * content, LazyItemScope for lazy-list items, and no receiver for dialog title, label and
 * placeholder slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.NightlightRound
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable lambdas for the Today screen's buttons, headers and dialog labels. */
object ComposableSingletonsTodayScreen {
 /**
  * The RowScope receiver lets this lambda be passed directly as a button's content, where children
  * are laid out in a row.
  */
 internal val logDoseButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Log Dose", fontWeight = FontWeight.Bold)
}

 /**
  * Leaving contentDescription null means only the text describes the button, and the 8 dp spacer
  * keeps the icon and text apart.
  */
 internal val addMedicationButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Add Prescription / Medication", fontWeight = FontWeight.Bold)
}

 /**
  * The time range is display text only: nothing here decides which doses fall into a slot.
  */
 internal val morningHeader: @Composable LazyItemScope.() -> Unit = {
    TimeSlotHeader("Morning", "6:00 AM - 12:00 PM", Icons.Default.WbSunny)
}

 internal val afternoonHeader: @Composable LazyItemScope.() -> Unit = {
    TimeSlotHeader("Afternoon", "12:00 PM - 5:00 PM", Icons.Outlined.WbSunny)
}

 internal val eveningHeader: @Composable LazyItemScope.() -> Unit = {
    TimeSlotHeader("Evening", "5:00 PM - 9:00 PM", Icons.Default.WbTwilight)
}

 /**
  * This is the only slot with an open end, with no closing time.
  */
 internal val nightHeader: @Composable LazyItemScope.() -> Unit = {
    TimeSlotHeader("Night / Bedtime", "9:00 PM onwards", Icons.Default.NightlightRound)
}

 internal val recordSkipButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Record Skip")
}

 /**
  * This is separate from the other two Cancel lambdas, so changing it affects only the skip
  * dialog.
  */
 internal val skipCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

 internal val skipNotesLabel: @Composable () -> Unit = {
    Text(text = "Additional notes (Optional)")
}

 /**
  * It draws nothing and fills a slot that needs a lambda but should show no content.
  */
 internal val emptyConfirmButton: @Composable () -> Unit = {}
 internal val snoozeCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

 internal val snoozeTitle: @Composable () -> Unit = {
    Text(text = "Snooze Reminder", fontWeight = FontWeight.Bold)
}

 internal val recordTakenButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Record Taken", fontWeight = FontWeight.Bold)
}

 internal val prnCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

 internal val prnTitle: @Composable () -> Unit = {
    Text(text = "Log As-Needed Dose", fontWeight = FontWeight.Bold)
}

 internal val selectMedicationLabel: @Composable () -> Unit = {
    Text(text = "Select Medication")
}

 internal val prnReasonLabel: @Composable () -> Unit = {
    Text(text = "Reason / Notes")
}

 /**
  * It shows example reasons as hint text inside the empty reason field.
  */
 internal val prnReasonPlaceholder: @Composable () -> Unit = {
    Text(text = "e.g. Headache, Mild allergy, After gym")
}
}
