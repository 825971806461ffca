package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fits any RowScope slot, such as a Material 3 button. The icon has no content description because
 * the text beside it names the action. The label stays on one line and ends in an ellipsis when
 * space runs out.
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
 * Slightly smaller and lighter than the install label, so it reads as the secondary choice.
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
