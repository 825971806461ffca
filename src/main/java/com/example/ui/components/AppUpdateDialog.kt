/*
 * Shows a Compose alert dialog that announces an available update, built from the fields of an
 * UpdateInfo. The two button bodies are top-level composable lambdas passed as the content of the
 * confirm and dismiss buttons. Every way out of the dialog ends in onDismiss, so the caller owns
 * whether the dialog is shown.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.license.UpdateInfo

/**
 * Row content for the download button: a decorative 18dp icon with no content description, an 8dp
 * gap, then bold text kept to one line and ellipsized if the dialog is narrow.
 */
val downloadAndInstallButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CloudDownload, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(
        "Download & Install Update",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * The dismiss button's text, kept to one line and ellipsized like the download label, but slightly
 * smaller and semi-bold.
 */
val remindMeLaterButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Remind Me Later",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Download opens the server's download address and closes the dialog; Remind Me Later only closes
 * it.
 */
@Composable
fun AppUpdateDialog(
    updateInfo: UpdateInfo,
    onDismiss: () -> Unit
) {
    // Read here during composition because composition locals can't be read inside onClick, and
    // the download click needs a Context to start the viewing activity.
    val context = LocalContext.current

    // Back press or a tap outside goes straight to onDismiss, the same as Remind Me Later. The
    // download click starts the ACTION_VIEW intent first and only then calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${updateInfo.appName} v${updateInfo.latestVersion} Available") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Values are interpolated as they stand, with "v" prepended. With currentVersion
                // "2.0" and latestVersion "2.1", this line reads "Installed version: v2.0" and the
                // title ends in "v2.1 Available".
                Text("Installed version: v${updateInfo.currentVersion}")
                Text("Download size: ${updateInfo.fileSize}")
                Text("Requirements: ${updateInfo.minRequirements}")
                Text("What's new:", fontWeight = FontWeight.Bold)
                // Features text is shown with no line limit, so its length sets the height of the
                // body.
                Text(updateInfo.features)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downloadUrl)))
                    onDismiss()
                },
                modifier = Modifier.testTag("update_download_button"),
                content = downloadAndInstallButtonContent
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("update_remind_later_button"),
                content = remindMeLaterButtonContent
            )
        }
    )
}
