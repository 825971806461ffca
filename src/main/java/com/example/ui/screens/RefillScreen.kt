/*
 * Shows one card for each medication in the full medication stream, with low-stock medications
 * sorted to the top. Each card shows the stock against the refill threshold, the pharmacy and Rx
 * lines when they are filled in, and an amount field with two buttons. The field's text is held
 * per card and keyed by medication id. Refill passes the parsed amount to refillStock and Set
 * passes it to updateStock. The screen never changes stock itself: each card shows whatever the
 * stream emits next.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.ui.theme.MissedContainer
import com.example.ui.theme.MissedRed
import com.example.ui.viewmodel.MedicationViewModel

/**
 * Refill hub: each medication's stock against its refill threshold, the low ones first, with its
 * pharmacy and Rx number. The amount field either adds to the stock (Refill) or replaces it (Set).
 */
@Composable
fun RefillScreen(
    viewModel: MedicationViewModel,
    modifier: Modifier = Modifier
) {
    // Every emission of the stream re-sorts the list and recomposes the cards.
    val allMeds by viewModel.allMedications.collectAsStateWithLifecycle()
    // sortedBy is stable, so each group keeps the stream's name order.
    val sortedMeds = allMeds.sortedBy { it.totalStock > it.refillThreshold }

    // The sort key is a Boolean, and false sorts before true, so medications with stock at or
    // under their threshold come first. For example, A (stock 50, threshold 10) and B (stock 3,
    // threshold 10) come out as B, A.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("refill_screen"),
        contentPadding = PaddingValues(bottom = 100.dp)
    ) {
        // With no medications, this placeholder is the only item, because the items call below
        // then adds nothing.
        if (sortedMeds.isEmpty()) {
            item {
                Text(
                    "No medications to track.",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Keying by id keeps each card's remembered amount with its medication when a stock change
        // moves it between the low and normal groups.
        items(sortedMeds, key = { it.id }) { med ->
            val isLow = med.totalStock <= med.refillThreshold
            // Each card starts at "30". This state lives only while the card is composed, so a
            // card that scrolls out of the lazy list comes back with "30". Neither button clears
            // it, so pressing Refill twice adds the amount twice.
            var amountText by remember(med.id) { mutableStateOf("30") }
            // The container colour and the border both switch on isLow, and the test tag carries
            // the medication id so each card can be told apart.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .testTag("refill_card_" + med.id),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isLow) MissedContainer else MaterialTheme.colorScheme.surface
                ),
                border = BorderStroke(1.dp, if (isLow) MissedRed.copy(alpha = 0.35f) else MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(med.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text(
                                "${med.dosage} • ${med.form.displayName}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The LOW label repeats the red colouring in text for low cards only.
                        if (isLow) {
                            Text("LOW", color = MissedRed, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // The stock line turns red under the same isLow rule as the card.
                    Text(
                        "Stock: ${med.totalStock} / threshold ${med.refillThreshold}",
                        color = if (isLow) MissedRed else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("refill_stock_" + med.id)
                    )
                    // isNotBlank skips the line when the field is empty or only whitespace.
                    if (med.pharmacyContact.isNotBlank()) {
                        Text("Pharmacy: ${med.pharmacyContact}", style = MaterialTheme.typography.bodySmall)
                    }
                    // A blank Rx number is left out in the same way as the pharmacy line.
                    if (med.rxNumber.isNotBlank()) {
                        Text("Rx #: ${med.rxNumber}", style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The Number keyboard type is only a hint to the input method, so any text
                        // can be typed here. The buttons trim before parsing, so " 20 " counts as
                        // 20.
                        OutlinedTextField(
                            value = amountText,
                            onValueChange = { amountText = it },
                            label = { Text("Amount") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier
                                .weight(1f)
                                .testTag("refill_amount_input_" + med.id)
                        )
                        // A field that holds no whole number leaves the stock as it is.
                        Button(
                            onClick = { amountText.trim().toIntOrNull()?.let { viewModel.refillStock(med.id, it) } },
                            modifier = Modifier.testTag("refill_add_button_" + med.id)
                        ) {
                            Text("Refill")
                        }
                        // Set parses the field the same way as Refill but calls updateStock, which
                        // the card's own text describes as replacing the stock.
                        OutlinedButton(
                            onClick = { amountText.trim().toIntOrNull()?.let { viewModel.updateStock(med.id, it) } },
                            modifier = Modifier.testTag("refill_set_button_" + med.id)
                        ) {
                            Text("Set")
                        }
                    }
                }
            }
        }
    }
}
