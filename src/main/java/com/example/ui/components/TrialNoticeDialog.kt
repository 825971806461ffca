/*
 * Tells the user that the trial is running and how many days are left, and offers two ways on,
 * both handled by the caller's callbacks.
 */
package com.example.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Shown while a trial runs; activating from here is optional until the trial ends.
 */
@Composable
fun TrialNoticeDialog(
    daysLeft: Int,
    onDismiss: () -> Unit,
    onActivateClick: () -> Unit
) {
    // Outside taps, back and Continue Trial all call onDismiss; only the Activate License button
    // calls onActivateClick. daysLeft is printed exactly as passed in.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Free Trial Active") },
        text = { Text("Trial is active ($daysLeft days remaining).") },
        confirmButton = {
            Button(
                onClick = onActivateClick,
                modifier = Modifier.testTag("trial_activate_button")
            ) {
                Text("Activate License")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("trial_dismiss_button")
            ) {
                Text("Continue Trial")
            }
        }
    )
}
