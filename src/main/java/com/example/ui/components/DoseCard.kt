package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.urgentAmber

val dueNowLabel: @Composable () -> Unit = {
    Text(
        "DUE NOW",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = urgentAmber,
        fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * With soft wrap off and one line, the label never breaks onto a second line inside a narrow row.
 */
val takeDoseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Check, contentDescription = "Take dose", modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text("Take Dose", fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
}

/**
 * The visible label is only "10m", so the icon's content description carries the full meaning for
 * screen readers.
 */
val snoozeButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Snooze, contentDescription = "Snooze 10 min", modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(2.dp))
    Text("10m", softWrap = false, maxLines = 1)
}

val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text("Skip", softWrap = false, maxLines = 1)
}

val undoEditLogButtonContent: @Composable RowScope.() -> Unit = {
    Text("Undo / Edit Log", maxLines = 1)
}

/**
 * Icon-only content with no text beside it, so its content description is the only accessible
 * label.
 */
val triggerReminderIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.NotificationsActive,
        contentDescription = "Trigger Reminder Alarm Now",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
