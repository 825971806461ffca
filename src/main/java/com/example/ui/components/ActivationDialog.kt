/*
 * Shows the licence-key dialog and hands the typed key to onActivate. The caller owns the busy
 * flag and the error text and decides what activation does. The dialog keeps only the key text,
 * which changes through typing, the clear button and the paste button. While isBusy is true, the
 * field and the Activate button are disabled and a spinner replaces the button label, but the
 * store and portal buttons stay usable.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.license.LicenseConfig

/**
 * A mandatory dialog has no close button and ignores back presses and taps outside, so the only
 * way past it is a key the licence server accepts. The empty-key check is LicenseManager's, whose
 * message comes back as errorMessage.
 */
@Composable
fun ActivationDialog(
    isMandatory: Boolean,
    isBusy: Boolean,
    errorMessage: String?,
    title: String = "Activate License",
    message: String = "Enter your license key to unlock DoseGuard on this device.",
    onDismiss: () -> Unit,
    onActivate: (String) -> Unit
) {
    // Used only to start the two ACTION_VIEW intents at the bottom.
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // Held by remember, so the key starts empty each time the dialog enters composition. It is
    // passed out exactly as typed, without trimming.
    var licenseKey by remember { mutableStateOf("") }

    // When the dialog is not mandatory, back presses, taps outside and the close button all end in
    // the same onDismiss.
    Dialog(
        onDismissRequest = { if (!isMandatory) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !isMandatory, dismissOnClickOutside = !isMandatory)
    ) {
        // Each testTag in this dialog names a node so that Compose UI tests can find it.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("activation_dialog"),
            shape = RoundedCornerShape(24.dp)
        ) {
            // verticalScroll keeps every control reachable when the keyboard or a short screen
            // leaves too little height.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title the width left beside the close button, so a long
                    // title wraps instead of pushing the button out.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    if (!isMandatory) {
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("activation_close_button"),
                            content = ComposableSingletonsActivationDialog.closeIcon
                        )
                    }
                }

                Text(text = message, style = MaterialTheme.typography.bodyMedium)

                // Disabled while busy, so the key cannot be edited while a request for it is
                // running.
                OutlinedTextField(
                    value = licenseKey,
                    onValueChange = { licenseKey = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("activation_key_field"),
                    label = ComposableSingletonsActivationDialog.licenseKeyLabel,
                    placeholder = ComposableSingletonsActivationDialog.licenseKeyPlaceholder,
                    leadingIcon = ComposableSingletonsActivationDialog.keyIcon,
                    trailingIcon = {
                        Row {
                            // The clear button is shown only when there is text to clear.
                            if (licenseKey.isNotEmpty()) {
                                IconButton(
                                    onClick = { licenseKey = "" },
                                    modifier = Modifier.testTag("activation_clear_button"),
                                    content = ComposableSingletonsActivationDialog.clearIcon
                                )
                            }
                            // Replaces the whole field with the clipboard text; when getText
                            // returns null, the key is left as it was.
                            IconButton(
                                onClick = { clipboardManager.getText()?.let { licenseKey = it.text } },
                                modifier = Modifier.testTag("activation_paste_button"),
                                content = ComposableSingletonsActivationDialog.pasteIcon
                            )
                        }
                    },
                    singleLine = true,
                    enabled = !isBusy
                )

                // A null errorMessage hides the line, but an empty string still adds a blank Text.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.testTag("activation_error_message"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Also disabled while busy, which stops a second press from sending the key again
                // before the first result comes back.
                Button(
                    onClick = { onActivate(licenseKey) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("activation_activate_button"),
                    enabled = !isBusy
                ) {
                    // The spinner is 18.dp with a 2.dp stroke so it fits where the label sits.
                    if (isBusy) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Activate")
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Opens LicenseConfig.STORE_URL through ACTION_VIEW with the dialog's context.
                    OutlinedButton(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseConfig.STORE_URL))) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("activation_buy_key_button"),
                        content = ComposableSingletonsActivationDialog.buyKeyButtonContent
                    )
                    // Opens LicenseConfig.PORTAL_URL the same way; weight(1f) on both buttons
                    // splits the row evenly.
                    OutlinedButton(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseConfig.PORTAL_URL))) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("activation_my_devices_button"),
                        content = ComposableSingletonsActivationDialog.myDevicesButtonContent
                    )
                }
            }
        }
    }
}
