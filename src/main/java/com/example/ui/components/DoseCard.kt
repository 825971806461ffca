/*
 * Renders one scheduled dose as a card showing the medication name, dosage and time, a status
 * label coloured by DoseStatus, the instructions line and a row of action buttons. The status is
 * computed once from item.getStatus() and decides both the label colour and which buttons appear.
 * Button bodies and the DUE NOW label are top-level composable lambdas passed in as content. The
 * card holds no state: every tap is forwarded to one of the four callbacks.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.DoseStatus
import com.example.data.model.ScheduledDoseItem
import com.example.ui.theme.MissedRed
import com.example.ui.theme.SuccessGreen
import com.example.ui.theme.UrgentAmber

/**
 * Amber, extra-bold padded label, drawn beside the status only when the item reports it is due
 * now. It takes no scope, so it is called as a plain composable.
 */
val dueNowLabel: @Composable () -> Unit = {
    Text(
        "DUE NOW",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = UrgentAmber,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Take-dose body: a 16dp check icon, a 4dp gap and bold text. softWrap = false keeps "Take Dose"
 * from breaking onto a second line when the row is squeezed.
 */
val takeDoseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Check, contentDescription = "Take dose", modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("Take Dose", fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
}

/**
 * Only "10m" is visible, while the icon's content description gives screen readers the full
 * "Snooze 10 min".
 */
val snoozeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Snooze, contentDescription = "Snooze 10 min", modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(2.dp))
    Text("10m", softWrap = false, maxLines = 1)
}

/**
 * Skip label, held to one unwrapped line like the other action labels.
 */
val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text("Skip", softWrap = false, maxLines = 1)
}

/**
 * Text for the single button shown on taken or skipped doses, capped at one line.
 */
val undoEditLogButtonContent: @Composable RowScope.() -> Unit = {
    Text("Undo / Edit Log", maxLines = 1)
}

/**
 * Primary-tinted 20dp bell used as the alarm IconButton's body. Its description is what labels
 * that button for accessibility.
 */
val triggerReminderIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.NotificationsActive,
        contentDescription = "Trigger Reminder Alarm Now",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * One scheduled dose with its status. A taken or skipped dose offers only "Undo / Edit Log", which
 * calls onTake; any other dose offers take, snooze and skip.
 */
@Composable
fun DoseCard(
    item: ScheduledDoseItem,
    onTake: () -> Unit,
    onSkip: () -> Unit,
    onSnooze: () -> Unit,
    onAlarm: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once so that the status text, its colour and the choice of buttons all agree within
    // this composition.
    val status = item.getStatus()
    // The test tag embeds the schedule id, so schedule id 7 gives "dose_card_7". Two cards sharing
    // an id would share a tag.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("dose_card_" + item.schedule.id),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name column all leftover width, pushing the DUE NOW label,
                // status and alarm button to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.medication.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Dosage and formatted time joined by a bullet: dosage "5 mg" gives "5 mg • "
                    // followed by whatever getFormattedTime returns.
                    Text(
                        text = "${item.medication.dosage} • ${item.schedule.getFormattedTime()}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Checked separately from status, so the label can sit beside any status for which
                // isDueNow is true.
                if (item.isDueNow()) dueNowLabel()
                Text(
                    text = status.displayName,
                    color = when (status) {
                        // The when has no else branch, so every DoseStatus value needs a colour
                        // here. Adding a value to the enum stops this from compiling until a
                        // colour is chosen.
                        DoseStatus.TAKEN -> SuccessGreen
                        DoseStatus.SKIPPED -> Color.Gray
                        DoseStatus.MISSED -> MissedRed
                        DoseStatus.SNOOZED -> UrgentAmber
                        DoseStatus.PENDING -> MaterialTheme.colorScheme.primary
                    },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                // Shown for every status; it only forwards the tap to onAlarm.
                IconButton(onClick = onAlarm, content = triggerReminderIconContent)
            }
            // Instruction label and tip joined by a colon, e.g. a label "With food" and a tip
            // "Take after eating" read "With food: Take after eating".
            Text(
                text = "${item.medication.instructions.label}: ${item.medication.instructions.tip}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The narrower padding keeps the three buttons on one row on a 320dp screen.
            val buttonPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // For taken and skipped doses, onTake is the only callback the card offers.
                // Whatever undo or edit happens is therefore decided by the caller's onTake.
                if (status == DoseStatus.TAKEN || status == DoseStatus.SKIPPED) {
                    OutlinedButton(onClick = onTake, content = undoEditLogButtonContent)
                } else {
                    // Pending, missed and snoozed doses get all three actions. Take and snooze use
                    // the tighter buttonPadding, while Skip keeps TextButton's default padding.
                    Button(onClick = onTake, contentPadding = buttonPadding, content = takeDoseButtonContent)
                    OutlinedButton(onClick = onSnooze, contentPadding = buttonPadding, content = snoozeButtonContent)
                    TextButton(onClick = onSkip, content = skipButtonContent)
                }
            }
        }
    }
}
