/*
 * Defines the four bottom-navigation tabs. Each tab pairs a label with a filled icon for the
 * selected state and an outlined icon for the unselected state.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.outlined.History as OutlinedHistory
import androidx.compose.material.icons.outlined.LocalPharmacy as OutlinedLocalPharmacy
import androidx.compose.material.icons.outlined.Medication as OutlinedMedication
import androidx.compose.material.icons.outlined.Today as OutlinedToday
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppDestination(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    /**
     * Declaration order is tab order, because the navigation bar iterates entries, so TODAY comes
     * first.
     */
    TODAY("Today", Icons.Filled.Today, Icons.Outlined.OutlinedToday),
    /**
     * The tab label is set here. The longer top-bar heading for each entry is chosen separately in
     * DoseGuardMainApp.
     */
    MEDICATIONS("Cabinet", Icons.Filled.Medication, Icons.Outlined.OutlinedMedication),
    HISTORY("History", Icons.Filled.History, Icons.Outlined.OutlinedHistory),
    REFILLS("Refills", Icons.Filled.LocalPharmacy, Icons.Outlined.OutlinedLocalPharmacy)
}
