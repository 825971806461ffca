/*
 * Presents a blocking prompt while the first contact with the licence server is pending, and keeps
 * no state of its own. The caller owns the connecting flag and the error text, and decides what
 * Retry and Enter License Key do. Each recomposition shows those two inputs as they stand, so a
 * retry cycle is the caller setting isConnecting to true, then back to false with or without an
 * errorMessage.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * The trial starts only after the licence server has been reached once, so this dialog can't be
 * dismissed: the way on is Retry or entering a key.
 */
@Composable
fun InitialHandshakeDialog(
    isConnecting: Boolean,
    errorMessage: String?,
    onRetryHandshake: () -> Unit,
    onSkipHandshake: () -> Unit
) {
    // Back press and outside taps are switched off, and the empty dismiss lambda ignores any other
    // dismiss request, so only the two buttons lead on.
    AlertDialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("Internet Connection Required") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("DoseGuard must reach the license server once to start your free trial. After that, it works offline.")
                // A null errorMessage adds nothing; any non-null text adds a small error-coloured
                // line below the explanation.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.testTag("handshake_error_message"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onRetryHandshake,
                modifier = Modifier.testTag("handshake_retry_button"),
                enabled = !isConnecting
            ) {
                // While connecting, the button is disabled and shows a small spinner in place of
                // its label, so Retry can't be pressed again during one attempt.
                if (isConnecting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Retry")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onSkipHandshake,
                modifier = Modifier.testTag("handshake_skip_button")
            ) {
                Text("Enter License Key")
            }
        }
    )
}
