/*
 * Shows the licence details held in a LicenseState and routes each action to a callback the caller
 * supplies. The only state kept here is whether the unbind confirmation is open. The copy buttons
 * write straight to the system clipboard, and the portal button hands the portal address to
 * whatever app handles a view intent. Unbinding takes two steps: the red text button only opens an
 * AlertDialog composed beside the status Dialog, and onDeactivate runs only from that dialog's
 * confirm button.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.license.LicenseConfig
import com.example.license.LicenseState

/**
 * Unbinding asks for confirmation first, since it releases this device's seat on the licence
 * server.
 */
@Composable
fun LicenseStatusDialog(
    state: LicenseState,
    isBusy: Boolean,
    manualUpdateMessage: String?,
    onDismiss: () -> Unit,
    onActivateClick: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onDeactivate: () -> Unit
) {
    // The context is needed to start the portal activity and the clipboard manager for the copy
    // buttons. Both are read here because .current can only be read in composable code, not inside
    // click lambdas.
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // Being remembered, the flag survives recomposition but is back to false whenever this dialog
    // leaves composition and returns.
    var showUnbindConfirm by remember { mutableStateOf(false) }

    // Back and outside taps call onDismiss, the same callback as the close icon; whether the
    // dialog goes away is up to the caller.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("license_status_dialog"),
            shape = RoundedCornerShape(24.dp)
        ) {
            // Scrolling keeps every row reachable when the card is taller than the window.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The title takes weight 1f, which pushes the close icon to the end of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "License Status",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.testTag("status_close_button"),
                        content = ComposableSingletonsLicenseStatusDialog.closeIcon
                    )
                }

                // Tier and expiry are printed through their string form, with no formatting
                // applied here.
                Text("Tier: ${state.tier}")
                Text("Expires: ${state.expiresAt}")

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty key shows a dash, and the copy button beside it is disabled, so an
                    // empty key can't be copied.
                    Text("License Key: ${state.licenseKey.ifEmpty { "—" }}", modifier = Modifier.weight(1f))
                    IconButton(
                        onClick = { clipboardManager.setText(AnnotatedString(state.licenseKey)) },
                        modifier = Modifier.testTag("status_copy_key_button"),
                        enabled = state.licenseKey.isNotEmpty(),
                        content = ComposableSingletonsLicenseStatusDialog.copyLicenseKeyIcon
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The device ID is shown as it is, and its copy button has no enabled
                    // condition, unlike the key's.
                    Text("Device ID: ${state.deviceId}", modifier = Modifier.weight(1f))
                    IconButton(
                        onClick = { clipboardManager.setText(AnnotatedString(state.deviceId)) },
                        modifier = Modifier.testTag("status_copy_device_button"),
                        content = ComposableSingletonsLicenseStatusDialog.copyDeviceIdIcon
                    )
                }

                // The intent carries LicenseConfig.PORTAL_URL as a view action, so the system
                // chooses the app that opens it.
                OutlinedButton(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LicenseConfig.PORTAL_URL))) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("status_manage_devices_button"),
                    content = ComposableSingletonsLicenseStatusDialog.manageDevicesButtonContent
                )

                // isBusy disables the button and swaps its label to Checking..., so a second check
                // can't be started from here while one is running.
                OutlinedButton(
                    onClick = onCheckForUpdates,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("status_check_updates_button"),
                    enabled = !isBusy
                ) {
                    Text(if (isBusy) "Checking..." else "Check for Updates")
                }

                // The result text comes from the caller and is shown only while it is non-null.
                if (manualUpdateMessage != null) {
                    Text(
                        text = manualUpdateMessage,
                        modifier = Modifier.testTag("status_update_message"),
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Activation is offered only while the state reports the licence as not activated.
                if (!state.isActivated) {
                    Button(
                        onClick = onActivateClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("status_activate_button")
                    ) {
                        Text("Activate License")
                    }
                }

                // This only opens the confirmation; onDeactivate is not called until the user
                // confirms.
                TextButton(
                    onClick = { showUnbindConfirm = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("status_unbind_button"),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    content = ComposableSingletonsLicenseStatusDialog.unbindDeviceButtonContent
                )
            }
        }
    }

    // Composed outside the Dialog, this AlertDialog opens as its own window over the status card
    // while the flag is true.
    if (showUnbindConfirm) {
        // Confirm clears the flag and then calls onDeactivate. Cancel, back and outside taps only
        // clear the flag and leave the licence untouched.
        AlertDialog(
            onDismissRequest = { showUnbindConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showUnbindConfirm = false
                        onDeactivate()
                    },
                    modifier = Modifier.testTag("status_unbind_confirm_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    content = ComposableSingletonsLicenseStatusDialog.unbindConfirmButtonContent
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showUnbindConfirm = false },
                    modifier = Modifier.testTag("status_unbind_cancel_button"),
                    content = ComposableSingletonsLicenseStatusDialog.unbindCancelButtonContent
                )
            },
            title = ComposableSingletonsLicenseStatusDialog.unbindConfirmTitle,
            text = ComposableSingletonsLicenseStatusDialog.unbindConfirmText
        )
    }
}
