/*
 * Renders one medication as a stateless card. Everything shown is read from the
 * MedicationWithSchedules passed in, and every button or switch only calls back to the caller,
 * which must supply updated data for the card to change. The header holds the colour dot, the
 * name, the dosage with its form and the active switch. Below it come the sorted dose times, the
 * stock line and the action row. Test tags end in the medication id, so several cards in one list
 * can be told apart.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.MedicationWithSchedules
import com.example.ui.theme.MissedRed

/**
 * Cabinet card of one medication: its dose times, stock against the refill threshold, the
 * active/paused switch and the edit, delete and refill actions. The refill button adds 30.
 */
@Composable
fun MedicationCard(
    medWithSchedule: MedicationWithSchedules,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggle: () -> Unit,
    onRefill: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val med = medWithSchedule.medication
    // Stock at or below the threshold counts as low. With stock 10 and threshold 10 the stock line
    // turns red and bold; with stock 11 it stays normal.
    val isLow = med.totalStock <= med.refillThreshold
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("medication_card_" + med.id),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is filled with the medication's own colorHex, parsed by the platform
                // colour parser.
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(Color(android.graphics.Color.parseColor(med.colorHex)))
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1f lets the name column take the free width, which keeps the status label
                // and switch at the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(med.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(
                        "${med.dosage} • ${med.form.displayName}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    if (med.isActive) "Active" else "Paused",
                    style = MaterialTheme.typography.labelSmall
                )
                Spacer(Modifier.width(6.dp))
                // The new checked value is ignored and onToggle is called instead, so the switch
                // keeps showing med.isActive until the caller passes an updated medication.
                Switch(
                    checked = med.isActive,
                    onCheckedChange = { onToggle() },
                    modifier = Modifier.testTag("med_active_switch_" + med.id)
                )
            }
            // For schedules at (20, 0), (8, 30) and (8, 5), the times line lists them in the order
            // 8:05, 8:30, 20:00, each written by getFormattedTime. An empty schedule list shows No
            // dose times.
            Spacer(Modifier.height(8.dp))
            // Times are listed in clock order, whatever order the schedules were stored in.
            Text(
                text = if (medWithSchedule.schedules.isEmpty()) "No dose times" else medWithSchedule.schedules
                    .sortedWith(compareBy({ it.timeHour }, { it.timeMinute }))
                    .joinToString(", ") { it.getFormattedTime() },
                style = MaterialTheme.typography.bodyMedium
            )
            // Both numbers print as stored; only the colour and weight depend on isLow.
            Text(
                text = "Stock: ${med.totalStock} left (refill at ${med.refillThreshold})",
                style = MaterialTheme.typography.bodySmall,
                color = if (isLow) MissedRed else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (isLow) FontWeight.Bold else FontWeight.Normal
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // The card passes the amount to onRefill and changes no stock itself; the caller
                // applies it.
                TextButton(onClick = { onRefill(30) }, modifier = Modifier.testTag("refill_med_button_" + med.id)) {
                    Text("Refill +30")
                }
                TextButton(onClick = onEdit, modifier = Modifier.testTag("edit_med_button_" + med.id)) {
                    Text("Edit")
                }
                TextButton(onClick = onDelete, modifier = Modifier.testTag("delete_med_button_" + med.id)) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
