/*
 * Suspends while naming the medication whose test alarm was fired. showSnackbar returns after the
 * snackbar is dismissed or times out.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import com.example.data.model.ScheduledDoseItem

suspend fun showTestAlarmSnackbar(snackbarHostState: SnackbarHostState, firstDose: ScheduledDoseItem) {
    snackbarHostState.showSnackbar("Test Alarm triggered for ${firstDose.medication.name}!")
}
