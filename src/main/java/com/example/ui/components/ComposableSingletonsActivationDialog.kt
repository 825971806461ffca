/*
 * Holds fixed composable lambdas for an activation dialog: close, key, clear and paste icons, a
 * license-key label and placeholder, and the contents of two buttons. Object properties are
 * initialized once, so each read returns the same lambda instance.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsActivationDialog {
  val closeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Close, "Close", modifier = Modifier.size(20.dp))
  }

  val licenseKeyLabel: @Composable () -> Unit = @Composable {
    Text("License Key", fontSize = 13.sp)
  }

  val licenseKeyPlaceholder: @Composable () -> Unit = @Composable {
    Text("DOSE-XXXX-XXXX", fontSize = 13.sp)
  }

  val keyIcon: @Composable () -> Unit = @Composable {
    // A null content description marks this icon as decorative, so accessibility services skip it.
    Icon(Icons.Default.Key, null, modifier = Modifier.size(18.dp))
  }

  val clearIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Clear, "Clear", modifier = Modifier.size(18.dp))
  }

  val pasteIcon: @Composable () -> Unit = @Composable {
    // The tint reads the primary color of the current MaterialTheme at composition time, so it
    // follows theme changes.
    Icon(Icons.Default.ContentPaste, "Paste from Clipboard", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
  }

  /**
   * The RowScope receiver means this lambda can only run inside a row-like slot, such as button
   * content, where the icon, spacer and text sit side by side.
   */
  val buyKeyButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.ShoppingCart, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(4.dp))
    // With one line and ellipsis overflow, the label is truncated rather than wrapped when the
    // button is narrow.
    Text("Buy Key", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  /**
   * Uses the same layout as the buy button: a 15dp icon, a 4dp gap and a 13sp single-line label.
   */
  val myDevicesButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.Devices, null, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(4.dp))
    Text("My Devices", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
  }
}
