/*
 * Suspends while reporting the sample reminder posted when no dose exists.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

suspend fun showSampleAlarmSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Sample Alarm Reminder triggered!")
}
