/*
 * Suspends while confirming that medications, schedules and logs were all cleared.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

suspend fun showResetSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("All data has been reset.")
}
