/*
 * Shows a warning card for low-stock medications, or nothing when the list is empty. The title
 * changes with the count, while the detail line and the quick action use only the list's first
 * entry. The card holds no state of its own: taps go out through the two callbacks, and the caller
 * owns the list.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.Medication
import com.example.ui.theme.MissedContainer
import com.example.ui.theme.MissedRed

/**
 * The caller's list order decides which medication the detail line and the quick-refill button
 * name. onRefillMedication receives that medication and a quantity to add.
 */
@Composable
fun RefillAlertBanner(
    lowStockMeds: List<Medication>,
    onRefillMedication: (Medication, Int) -> Unit,
    onNavigateToRefillScreen: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early keeps first() from throwing on an empty list and leaves no empty card in the
    // layout.
    if (lowStockMeds.isEmpty()) return

    // The first medication in the list drives the banner's quick action
    val topMed = lowStockMeds.first()

    // UI tests can find the card and both buttons by their test tags, so renaming a tag breaks any
    // test that looks it up.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("refill_alert_banner"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MissedContainer
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, MissedRed.copy(alpha = 0.35f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = "Refill Alert",
                    modifier = Modifier.size(24.dp),
                    tint = MissedRed
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Weight 1f gives this text column the width left after the 24dp icon and 10dp
                // spacer, so long names wrap inside the card.
                Column(modifier = Modifier.weight(1f)) {
                    // With one medication named Aspirin, the title reads "Refill Alert: Aspirin".
                    // With three, it reads "Refill Alert: 3 Prescriptions Low" and names none of
                    // them.
                    Text(
                        text = if (lowStockMeds.size == 1) "Refill Alert: ${topMed.name}" else "Refill Alert: ${lowStockMeds.size} Prescriptions Low",
                        color = MissedRed,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Even when several medications are low, only the first one's stock and
                    // threshold appear, for example "Aspirin has only 4 doses left (Threshold:
                    // 5)."
                    Text(
                        text = "${topMed.name} has only ${topMed.totalStock} doses left (Threshold: ${topMed.refillThreshold}).",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(modifier = Modifier.size(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedButton(
                    onClick = onNavigateToRefillScreen,
                    modifier = Modifier.testTag("view_all_refills_button"),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // This count is the size of the whole list, not just the one medication named
                    // above.
                    Text("View Refills (${lowStockMeds.size})")
                }
                
                Spacer(modifier = Modifier.width(8.dp))
                
                // Each tap calls the callback again with the same medication. Nothing here
                // disables the button or hides the banner, so that depends on the caller updating
                // lowStockMeds.
                Button(
                    onClick = {
                        onRefillMedication(topMed, 30) // Quick refill adds a fixed quantity of 30
                    },
                    modifier = Modifier.testTag("one_tap_refill_banner_button"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MissedRed)
                ) {
                    Text("1-Tap Quick Plan Refill")
                }
            }
        }
    }
}
