/*
 * Suspends while explaining why dose alerts need notification permission after a denial.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

suspend fun showNotificationPermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Notifications are required to alert you when doses are due.")
}
