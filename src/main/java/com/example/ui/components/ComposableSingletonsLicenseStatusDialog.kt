/*
 * Holds fixed composable lambdas for a license status dialog: close and copy icons, the content of
 * the manage-devices and unbind buttons, and the title, text and buttons of an unbind
 * confirmation. Each is a val built once with the object, so callers get the same lambda instance
 * on every recomposition. None reads state or parameters, so each always draws the same thing. The
 * RowScope ones can only be passed where a RowScope receiver is expected.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsLicenseStatusDialog {
  /**
   * At 20dp, larger than the 16dp copy icons.
   */
  internal val closeIcon: @Composable () -> Unit = @Composable {
      Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
      )
  }

  /**
   * Same icon as copyDeviceIdIcon; only the content description differs, so accessibility services
   * can tell the two copy actions apart.
   */
  internal val copyLicenseKeyIcon: @Composable () -> Unit = @Composable {
      Icon(
        imageVector = Icons.Filled.ContentCopy,
        contentDescription = "Copy License Key",
        modifier = Modifier.size(16.dp),
      )
  }

  internal val copyDeviceIdIcon: @Composable () -> Unit = @Composable {
      Icon(
        imageVector = Icons.Filled.ContentCopy,
        contentDescription = "Copy Device ID",
        modifier = Modifier.size(16.dp),
      )
  }

  internal val manageDevicesButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // The description is null because the Text beside it already names the action.
        Icon(
          imageVector = Icons.Filled.OpenInBrowser,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // One line with an ellipsis, so a narrow row cuts the label short instead of wrapping it.
        Text(
          text = "Manage Devices in Portal",
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
    }

  internal val unbindDeviceButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // Smaller than the manage button: 16dp icon, 6dp gap and 12sp text.
        Icon(
          imageVector = Icons.Filled.LinkOff,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
          text = "Unbind / Deactivate This Device",
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
    }

  internal val unbindConfirmTitle: @Composable () -> Unit = @Composable {
      // Plain Text with no styling, so its look comes from the surrounding theme.
      Text("Unbind this Hardware Device?")
  }

  internal val unbindConfirmText: @Composable () -> Unit = @Composable {
      Text("This will deactivate the license on this device and release your hardware seat on the server so you can register a new phone or tablet. You can reactivate anytime.")
  }

  internal val unbindConfirmButtonContent: @Composable RowScope.() -> Unit = @Composable {
      Text("Unbind Device")
  }

  internal val unbindCancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
      Text("Cancel")
  }
}
